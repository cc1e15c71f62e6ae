-- Show database schema of the show server stand-in (SQLite DDL).
-- The server executes data/show/*.sql in file-name order to build <abbreviation>_db.sqlite3.
-- Rules read off the app's SQL: every column has a declared type (text bind arguments must
-- compare with numbers); numbers the app reads with getInt/getLong/getFloat/getDouble are INTEGER
-- or REAL; column names keep the case the app passes to getColumnIndex; dates are Unix seconds,
-- schedule durations minutes. Tables that the app joins leave out the columns it names
-- unqualified in those joins. Ids: rowid (implicit) for rowid references, serverId TEXT otherwise.

-- Exhibitors, categories, products

CREATE TABLE exhibitors (
	serverId TEXT,
	name TEXT,
	description TEXT,
	website TEXT,
	phone TEXT,
	email TEXT,
	fax TEXT,
	logoURL TEXT,
	contactName TEXT,
	contactTitle TEXT,
	address TEXT,
	city TEXT,
	state TEXT,
	zip TEXT,
	country TEXT,
	meetingsApproved INTEGER,
	hideNameIfLogo INTEGER,
	alpha TEXT,
	sort_text TEXT,
	rowColor TEXT,
	boothNumbers TEXT,
	score INTEGER
);

CREATE TABLE exhibitorAttributes (
	exhibitorId INTEGER,
	name TEXT,
	value TEXT,
	visible INTEGER
);

CREATE TABLE exhibitorCategories (
	exhibitorId INTEGER,
	categoryId INTEGER
);

CREATE TABLE categories (
	serverId TEXT,
	name TEXT,
	parentId INTEGER,
	parentServerId TEXT,
	exhibitorCount INTEGER,
	hide INTEGER,
	sortText TEXT,
	lowerHierarchyTest INTEGER,
	upperHierarchyTest INTEGER
);

CREATE TABLE categoryFeaturedExhibitors (
	categoryId INTEGER,
	exhibitorServerId TEXT
);

CREATE TABLE exhibitorHandouts (
	serverId TEXT,
	exhibitorId INTEGER,
	name TEXT,
	permalink TEXT,
	type TEXT,
	sortText TEXT,
	holdUntil INTEGER,
	removeAfter INTEGER
);

CREATE TABLE exhibitorVideos (
	serverId TEXT,
	exhibitorId INTEGER,
	name TEXT,
	permalink TEXT,
	format TEXT,
	duration INTEGER,
	thumbnail TEXT,
	size INTEGER
);

CREATE TABLE exhibitorStaff (
	serverId TEXT,
	exhibitorId TEXT,
	meetingSlots TEXT
);

CREATE TABLE products (
	serverId TEXT,
	name TEXT,
	description TEXT,
	image_url TEXT,
	exhibitorId INTEGER,
	website TEXT,
	sortText TEXT
);

CREATE TABLE productCategories (
	productId INTEGER,
	level1 TEXT,
	level2 TEXT,
	level3 TEXT
);

CREATE TABLE productAttributes (
	productId INTEGER,
	name TEXT,
	value TEXT
);

-- no exhibitorId: the product search joins this table and selects products' exhibitorId unqualified
CREATE TABLE productHandouts (
	serverId TEXT,
	productId INTEGER,
	title TEXT,
	description TEXT,
	url TEXT,
	sortText TEXT
);

CREATE TABLE productVideos (
	productId INTEGER,
	title TEXT,
	caption TEXT,
	url TEXT,
	thumbnail TEXT,
	sortText TEXT
);

CREATE TABLE productPictures (
	productId INTEGER,
	title TEXT,
	caption TEXT,
	url TEXT,
	thumbnail TEXT,
	sortText TEXT,
	main INTEGER
);

-- Maps: places, booths, routing

CREATE TABLE places (
	serverId TEXT,
	name TEXT,
	type TEXT,
	contentType TEXT,
	backgroundImage TEXT,
	backgroundImageScale REAL,
	offsetX REAL,
	offsetY REAL,
	width REAL,
	height REAL,
	equatorialCorrection REAL,
	scale REAL,
	minZoomLevel REAL,
	maxZoomLevel REAL,
	locationTechnology TEXT,
	sortText TEXT
);

CREATE TABLE placeWatermarks (
	placeId INTEGER,
	x REAL,
	y REAL,
	width REAL,
	height REAL,
	opacity REAL
);

CREATE TABLE placeSponsors (
	placeId INTEGER,
	watermarkId INTEGER,
	name TEXT,
	imageURL TEXT,
	exhibitorId TEXT,
	actionURL TEXT
);

CREATE TABLE placeGPSPoints (
	serverId TEXT,
	placeId TEXT,
	actualCoordinateX REAL,
	actualCoordinateY REAL,
	mapCoordinateX REAL,
	mapCoordinateY REAL
);

CREATE TABLE placeWifiSignals (
	serverId TEXT,
	bssid TEXT,
	reading INTEGER,
	score REAL,
	placeId INTEGER,
	mapX REAL,
	mapY REAL
);

CREATE TABLE booths (
	serverId TEXT,
	placeId INTEGER,
	number TEXT,
	backgroundColor INTEGER,
	requiredCaption TEXT,
	fullCaption TEXT,
	boundsX REAL,
	boundsY REAL,
	boundsWidth REAL,
	boundsHeight REAL,
	captionX REAL,
	captionY REAL,
	captionWidth REAL,
	captionHeight REAL,
	isRectangular INTEGER,
	image TEXT,
	type TEXT,
	exhibitorId TEXT,
	z INTEGER,
	actionUrl TEXT,
	subPlaceId INTEGER
);

CREATE TABLE boothCoordinates (
	boothId INTEGER,
	x REAL,
	y REAL,
	orderNumber INTEGER
);

CREATE TABLE boothExhibitors (
	boothId INTEGER,
	exhibitorId INTEGER
);

CREATE TABLE boothExitPoints (
	boothId INTEGER,
	x REAL,
	y REAL
);

CREATE TABLE boothSchedules (
	boothId INTEGER,
	scheduleId INTEGER
);

CREATE TABLE routePoints (
	serverId TEXT,
	placeId TEXT,
	coordinate TEXT,
	exitType TEXT
);

CREATE TABLE routeConnections (
	serverId TEXT,
	startPlaceId TEXT,
	endPlaceId TEXT,
	startPointId TEXT,
	endPointId TEXT,
	weight INTEGER,
	oneWay INTEGER
);

-- Events: sessions, schedules, tracks, speakers

CREATE TABLE sessions (
	serverId TEXT,
	title TEXT,
	description TEXT,
	locationDescription TEXT,
	type TEXT,
	typeId INTEGER,
	exhibitorId TEXT,
	sponsorImageUrl TEXT,
	sponsorLinkURL TEXT,
	checkinEnabled INTEGER,
	sortText TEXT
);

CREATE TABLE schedules (
	serverId TEXT,
	sessionId INTEGER,
	date INTEGER,
	duration INTEGER,
	locationDescription TEXT,
	locationBoothId TEXT,
	parentServerId TEXT,
	exhibitorServerId TEXT,
	sponsorImageUrl TEXT,
	sponsorLinkURL TEXT,
	allowAddToSchedule INTEGER,
	prepopulate INTEGER,
	audienceResponseEnabled INTEGER,
	questionsEnabled INTEGER,
	unlisted INTEGER,
	rowColor INTEGER
);

CREATE TABLE scheduleAttributes (
	scheduleId INTEGER,
	name TEXT,
	value TEXT,
	visible INTEGER
);

CREATE TABLE sessionAttributes (
	sessionId INTEGER,
	name TEXT,
	value TEXT,
	visible INTEGER
);

CREATE TABLE sessionHandouts (
	serverId TEXT,
	sessionId INTEGER,
	name TEXT,
	permalink TEXT,
	type TEXT,
	sortText TEXT,
	holdUntil INTEGER,
	removeAfter INTEGER
);

CREATE TABLE sessionPapers (
	sessionId INTEGER,
	sessionServerId TEXT,
	paperServerId TEXT,
	posterNumber TEXT
);

CREATE TABLE scheduleSpeakers (
	scheduleId INTEGER,
	speakerId INTEGER,
	role TEXT
);

CREATE TABLE tracks (
	serverId TEXT,
	parentServerId TEXT,
	title TEXT,
	sortText TEXT,
	trackType TEXT
);

CREATE TABLE trackSessions (
	trackId INTEGER,
	sessionId INTEGER
);

CREATE TABLE speakers (
	serverId TEXT,
	name TEXT,
	title TEXT,
	company TEXT,
	bio TEXT,
	picture TEXT,
	disclosures TEXT,
	twitter TEXT,
	linkedin TEXT,
	facebook TEXT,
	website TEXT,
	email TEXT,
	phone TEXT,
	sort_text TEXT
);

CREATE TABLE speakerTypes (
	speakerId INTEGER,
	type TEXT
);

CREATE TABLE speakerAttributes (
	speakerId INTEGER,
	name TEXT,
	value TEXT,
	visible INTEGER
);

-- Abstracts

CREATE TABLE papers (
	serverId TEXT,
	name TEXT,
	body TEXT,
	bodyCRC32 TEXT,
	datePublished INTEGER,
	truncated INTEGER,
	fullPaper TEXT,
	fullPaperIsDownload INTEGER,
	authors TEXT,
	number TEXT,
	paperType TEXT,
	category TEXT,
	subcategory TEXT,
	embargoDate INTEGER,
	embargoType TEXT,
	keywords TEXT,
	sortText TEXT
);

CREATE TABLE paperAuthors (
	paperId INTEGER,
	speakerId INTEGER
);

-- People and content

CREATE TABLE people (
	serverId TEXT,
	attendee_id TEXT,
	name TEXT,
	title TEXT,
	company TEXT,
	bio TEXT,
	photoUrl TEXT,
	sortText TEXT,
	hide INTEGER,
	address1 TEXT,
	address2 TEXT,
	city TEXT,
	state TEXT,
	zip TEXT,
	country TEXT,
	email TEXT,
	phone TEXT,
	twitter TEXT,
	facebook TEXT,
	linkedin TEXT
);

-- read through Utils.getAttributes(ctx, "person", rowid), like the other <type>Attributes tables
CREATE TABLE personAttributes (
	personId INTEGER,
	name TEXT,
	value TEXT,
	visible INTEGER
);

CREATE TABLE peopleGroups (
	personId INTEGER,
	groupName TEXT
);

CREATE TABLE documents (
	serverId TEXT,
	name TEXT,
	url TEXT,
	type TEXT,
	sortText TEXT
);

CREATE TABLE documentCategories (
	documentId INTEGER,
	level1 TEXT,
	level2 TEXT,
	level3 TEXT
);

CREATE TABLE books (
	serverId TEXT,
	name TEXT,
	description TEXT,
	imageUrl TEXT,
	type TEXT
);

CREATE TABLE bookLinks (
	bookId INTEGER,
	name TEXT,
	url TEXT,
	price TEXT
);

CREATE TABLE newsItems (
	feedName TEXT,
	title TEXT,
	date INTEGER,
	permalink TEXT
);

CREATE TABLE videos (
	serverId TEXT,
	title TEXT,
	summary TEXT,
	thumbnail TEXT,
	date INTEGER,
	externalId TEXT
);

CREATE TABLE videoFormats (
	videoId TEXT,
	type TEXT,
	url TEXT
);

CREATE TABLE pressItems (
	serverId TEXT,
	name TEXT,
	url TEXT,
	date INTEGER
);

CREATE TABLE premiumDocuments (
	serverId TEXT,
	name TEXT,
	price TEXT,
	date INTEGER,
	pageCount INTEGER,
	thumbnailUrl TEXT,
	resourceName TEXT,
	webUrl TEXT,
	description TEXT
);

CREATE TABLE localPlaces (
	serverId TEXT,
	name TEXT,
	description TEXT,
	type TEXT,
	subtype TEXT,
	sortText TEXT,
	address TEXT,
	website TEXT,
	phone TEXT,
	latitude REAL,
	longitude REAL
);

-- Guided tours, treasure hunts, surveys

CREATE TABLE guidedTours (
	serverId TEXT,
	name TEXT,
	description TEXT,
	imageURL TEXT,
	product_id TEXT
);

CREATE TABLE tourStops (
	serverId TEXT,
	tourId TEXT,
	name TEXT,
	description TEXT,
	submissionId TEXT,
	position INTEGER,
	exhibitorId TEXT,
	boothId TEXT
);

CREATE TABLE tourStopAssets (
	serverId TEXT,
	tourStopId TEXT,
	description TEXT,
	imageURL TEXT,
	audioURL TEXT
);

CREATE TABLE treasureHunts (
	serverId TEXT,
	name TEXT,
	template TEXT,
	pointsRequired INTEGER,
	surveyServerId TEXT
);

CREATE TABLE treasureHuntGoals (
	treasureHuntId INTEGER,
	name TEXT,
	description TEXT,
	link TEXT,
	points INTEGER,
	codeHash TEXT,
	surveyServerId TEXT,
	exhibitorId TEXT,
	placeId TEXT,
	xCoordinate REAL,
	yCoordinate REAL
);

CREATE TABLE surveys (
	serverId TEXT,
	name TEXT,
	intro TEXT,
	parentId TEXT,
	live INTEGER
);

CREATE TABLE surveyQuestions (
	surveyId INTEGER,
	question TEXT,
	answerType TEXT,
	questionIndex INTEGER,
	instructionsText TEXT
);

CREATE TABLE surveyQuestionChoices (
	surveyQuestionId INTEGER,
	choice TEXT,
	choiceIndex INTEGER
);

-- Alerts, geofences, beacons (encryptedAsJson/decryptKey: server-encrypted JSON)

CREATE TABLE conferenceAlerts (
	serverId TEXT,
	status TEXT,
	description TEXT,
	date INTEGER,
	fromExhibitorId TEXT,
	filter INTEGER,
	android INTEGER
);

CREATE TABLE geofencedAlerts (
	serverId TEXT,
	title TEXT,
	description TEXT,
	placeServerId TEXT,
	recurring INTEGER,
	approved INTEGER
);

CREATE TABLE shellAlerts (
	date INTEGER,
	title TEXT,
	description TEXT,
	showOnAndroid INTEGER
);

CREATE TABLE geofences (
	serverId TEXT,
	decryptKey TEXT,
	encryptedAsJson TEXT
);

CREATE TABLE beacons (
	serverId TEXT,
	decryptKey TEXT,
	encryptedAsJson TEXT
);

CREATE TABLE beaconAlerts (
	serverId TEXT,
	decryptKey TEXT,
	encryptedAsJson TEXT,
	beaconServerId TEXT,
	beaconGroupName TEXT,
	geofenceServerId TEXT
);

-- Screens

CREATE TABLE screens (
	name TEXT,
	json TEXT
);

CREATE TABLE shellScreens (
	name TEXT,
	title TEXT,
	content TEXT
);

CREATE TABLE shellScreenResources (
	screenId INTEGER,
	name TEXT,
	type TEXT,
	value TEXT
);
