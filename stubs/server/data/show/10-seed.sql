-- Seed data of the sample show "agsconclave" (AGS Conclave 2027), a three-day conference,
-- 2027-03-08 to 2027-03-10 in America/Chicago (UTC-6 on those days). Times are Unix seconds:
-- the programme runs 09:00-17:00 local time, e.g. day 1 09:00 = 1804518000, day 2 09:00 =
-- 1804604400, day 3 09:00 = 1804690800, show end = 1804719600. Alerts, news, press items and
-- videos carry past dates (2025) because the app only lists those dated before now.
-- Files are referenced under http://localhost:18080/files/agsconclave/ ; app links use the
-- show's URL scheme agsconclave://.
-- Rows get explicit rowids because other tables refer to them.

-- Exhibitor categories (nested set: a category covers every category whose bounds lie inside its own)

INSERT INTO categories (rowid, serverId, name, parentId, parentServerId, exhibitorCount, hide, sortText, lowerHierarchyTest, upperHierarchyTest) VALUES
	(1, 'cat-1', 'Software', 0, NULL, 3, 0, 'software', 1, 6),
	(2, 'cat-2', 'Cloud Services', 1, 'cat-1', 2, 0, 'cloud services', 2, 3),
	(3, 'cat-3', 'Security', 1, 'cat-1', 2, 0, 'security', 4, 5),
	(4, 'cat-4', 'Event Technology', 0, NULL, 3, 0, 'event technology', 7, 10),
	(5, 'cat-5', 'Wayfinding', 4, 'cat-4', 2, 0, 'wayfinding', 8, 9),
	(6, 'cat-6', 'Research Partners', 0, NULL, 1, 1, 'research partners', 11, 12);

-- Exhibitors

INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, email, fax, logoURL, contactName, contactTitle, address, city, state, zip, country, meetingsApproved, hideNameIfLogo, alpha, sort_text, rowColor, boothNumbers, score) VALUES
	(1, 'ex-101', 'Aurora Analytics', 'Real-time dashboards that turn badge scans and session check-ins into attendance insight.', 'http://localhost:18080/files/agsconclave/web/aurora.html', '+1 312 555 0101', 'hello@aurora-analytics.example', '+1 312 555 0199', 'http://localhost:18080/files/agsconclave/logos/aurora.png', 'Priya Shah', 'Sales Engineer', '100 Lake Street', 'Chicago', 'IL', '60601', 'USA', 1, 0, 'A', 'aurora analytics', '16770229', '101', 0),
	(2, 'ex-102', 'Bastion Labs', 'Zero-trust networking for temporary venues and pop-up offices.', 'http://localhost:18080/files/agsconclave/web/bastion.html', '+1 312 555 0102', 'info@bastion-labs.example', NULL, 'http://localhost:18080/files/agsconclave/logos/bastion.png', 'Elena Kovacs', 'Security Lead', '22 Harbor Road', 'Boston', 'MA', '02110', 'USA', 0, 0, 'B', 'bastion labs', NULL, '102', 0),
	(3, 'ex-103', 'Cumulus Systems', 'Managed cloud platforms for registration and lead retrieval.', 'http://localhost:18080/files/agsconclave/web/cumulus.html', '+1 206 555 0103', 'sales@cumulus.example', NULL, NULL, 'Ravi Menon', 'Cloud Architect', '8 Pine Avenue', 'Seattle', 'WA', '98101', 'USA', 0, 0, 'C', 'cumulus systems', NULL, '103, 203', 0),
	(4, 'ex-104', 'Northwind Events', 'Full-service event production and attendee experience design.', 'http://localhost:18080/files/agsconclave/web/northwind.html', '+1 212 555 0104', 'team@northwind-events.example', NULL, 'http://localhost:18080/files/agsconclave/logos/northwind.png', 'Grace Ortiz', 'Event Director', '5 Park Place', 'New York', 'NY', '10007', 'USA', 0, 0, 'N', 'northwind events', NULL, '201', 0),
	(5, 'ex-105', 'Boothly', 'Beacon kits and booth traffic counters that set up in minutes.', 'http://localhost:18080/files/agsconclave/web/boothly.html', '+1 415 555 0105', 'support@boothly.example', NULL, NULL, 'Marcus Bell', 'Product Manager', '77 Market Street', 'San Francisco', 'CA', '94105', 'USA', 0, 0, 'B', 'boothly', NULL, '202', 0),
	(6, 'ex-106', 'Waypoint Institute', 'Independent research on indoor navigation and crowd flow.', 'http://localhost:18080/files/agsconclave/web/waypoint.html', '+44 20 5550 0106', 'research@waypoint.example', NULL, NULL, 'Aiko Tanaka', 'Research Scientist', '3 College Lane', 'Cambridge', NULL, 'CB2 1TN', 'United Kingdom', 0, 0, 'W', 'waypoint institute', NULL, 'P1', 0);

INSERT INTO exhibitorCategories (exhibitorId, categoryId) VALUES
	(1, 2), (2, 3), (3, 2), (3, 3), (4, 4), (5, 5), (6, 5), (6, 6);

INSERT INTO categoryFeaturedExhibitors (categoryId, exhibitorServerId) VALUES
	(1, 'ex-103'), (4, 'ex-104');

-- survey_id / lead_survey_id / theme_* are hidden (visible 0); "Booth" is shown as booth text
INSERT INTO exhibitorAttributes (exhibitorId, name, value, visible) VALUES
	(1, 'survey_id', 'sv-exhibitor', 0),
	(1, 'lead_survey_id', 'sv-lead', 0),
	(1, 'theme_settings', '{"headerColor":"#1a5fb4"}', 0),
	(1, 'theme_block', '{"content":"<div class=\"promo\">Live demo daily at 11:00 at booth 101.</div>"}', 0),
	(1, 'Founded', '2011', 1),
	(2, 'Specialty', 'Zero-trust networking', 1),
	(5, 'Booth', 'Lobby Kiosk', 1);

-- holdUntil lies after the show (not yet released), removeAfter before now (withdrawn)
INSERT INTO exhibitorHandouts (rowid, serverId, exhibitorId, name, permalink, type, sortText, holdUntil, removeAfter) VALUES
	(1, 'eh-1', 1, 'Aurora Product Brochure', 'http://localhost:18080/files/agsconclave/handouts/aurora-brochure.pdf', 'pdf', 'a', NULL, NULL),
	(2, 'eh-2', 1, 'Aurora Podcast: Counting Crowds', 'http://localhost:18080/files/agsconclave/handouts/aurora-podcast.mp3', 'mp3', 'b', NULL, NULL),
	(3, 'eh-3', 2, 'Bastion Security Whitepaper', 'http://localhost:18080/files/agsconclave/handouts/bastion-whitepaper.pdf', 'pdf', 'a', NULL, NULL),
	(4, 'eh-4', 2, 'Bastion Launch Briefing', 'http://localhost:18080/files/agsconclave/handouts/bastion-launch.pdf', 'pdf', 'b', 1804719600, NULL),
	(5, 'eh-5', 3, 'Cumulus 2024 Price List', 'http://localhost:18080/files/agsconclave/handouts/cumulus-prices-2024.pdf', 'pdf', 'a', NULL, 1735689600);

INSERT INTO exhibitorVideos (rowid, serverId, exhibitorId, name, permalink, format, duration, thumbnail, size) VALUES
	(1, 'ev-1', 1, 'Aurora in 90 Seconds', 'http://localhost:18080/files/agsconclave/videos/aurora-90s.mp4', 'mp4', 90, 'http://localhost:18080/files/agsconclave/videos/aurora-90s.jpg', 4200000),
	(2, 'ev-2', 5, 'Boothly Setup Guide', 'http://localhost:18080/files/agsconclave/videos/boothly-setup.mp4', 'mp4', 180, 'http://localhost:18080/files/agsconclave/videos/boothly-setup.jpg', 8100000);

-- exhibitorId is the exhibitor serverId, serverId the staff member's attendee id
INSERT INTO exhibitorStaff (serverId, exhibitorId, meetingSlots) VALUES
	('att-5003', 'ex-101', '[{"start_time":"2027/03/08 20:00:00 +0000","end_time":"2027/03/08 22:00:00 +0000"},{"start_time":"2027/03/09 16:00:00 +0000","end_time":"2027/03/09 18:00:00 +0000"}]'),
	('att-5004', 'ex-101', '[]');

-- Products

INSERT INTO products (rowid, serverId, name, description, image_url, exhibitorId, website, sortText) VALUES
	(1, 'pr-1', 'Aurora Insights Dashboard', 'Live attendance, dwell time and session popularity on one screen.', 'http://localhost:18080/files/agsconclave/products/insights.jpg', 1, 'http://localhost:18080/files/agsconclave/web/aurora.html', 'aurora insights dashboard'),
	(2, 'pr-2', 'Aurora Stream Connector', 'Streams scans from any lead device into your CRM.', NULL, 1, NULL, 'aurora stream connector'),
	(3, 'pr-3', 'Bastion Gateway', 'A zero-trust gateway sized for a registration counter.', 'http://localhost:18080/files/agsconclave/products/gateway.jpg', 2, 'http://localhost:18080/files/agsconclave/web/bastion.html', 'bastion gateway'),
	(4, 'pr-4', 'Boothly Beacon Kit', 'Six beacons, a gateway and a traffic report, ready in ten minutes.', 'http://localhost:18080/files/agsconclave/products/beacon-kit.jpg', 5, 'http://localhost:18080/files/agsconclave/web/boothly.html', 'boothly beacon kit');

INSERT INTO productCategories (productId, level1, level2, level3) VALUES
	(1, 'Software', 'Analytics', 'Dashboards'),
	(2, 'Software', 'Analytics', 'Integration'),
	(3, 'Software', 'Security', NULL),
	(4, 'Hardware', 'Beacons', NULL);

INSERT INTO productAttributes (productId, name, value) VALUES
	(1, 'survey_id', 'sv-product'),
	(4, 'Battery Life', 'Two years');

INSERT INTO productHandouts (rowid, serverId, productId, title, description, url, sortText) VALUES
	(1, 'ph-1', 1, 'Insights Datasheet', 'Features and system requirements.', 'http://localhost:18080/files/agsconclave/handouts/insights-datasheet.pdf', 'a'),
	(2, 'ph-2', 4, 'Beacon Kit Quick Start', 'Placing beacons around a booth.', 'http://localhost:18080/files/agsconclave/handouts/beacon-kit-quickstart.pdf', 'a');

INSERT INTO productVideos (productId, title, caption, url, thumbnail, sortText) VALUES
	(1, 'Insights Walkthrough', 'A two-minute tour of the dashboard.', 'http://localhost:18080/files/agsconclave/videos/insights-walkthrough.mp4', 'http://localhost:18080/files/agsconclave/videos/insights-walkthrough.jpg', 'a');

INSERT INTO productPictures (productId, title, caption, url, thumbnail, sortText, main) VALUES
	(1, 'Dashboard', 'The main view', 'http://localhost:18080/files/agsconclave/products/insights.jpg', 'http://localhost:18080/files/agsconclave/products/insights-thumb.jpg', 'a', 1),
	(1, 'Reports', 'Daily attendance report', 'http://localhost:18080/files/agsconclave/products/insights-report.jpg', 'http://localhost:18080/files/agsconclave/products/insights-report-thumb.jpg', 'b', 0),
	(4, 'Beacon Kit', 'Everything in the box', 'http://localhost:18080/files/agsconclave/products/beacon-kit.jpg', 'http://localhost:18080/files/agsconclave/products/beacon-kit-thumb.jpg', 'a', 1);

-- Places (maps). Hall A holds the exhibit booths, Level B the session rooms, the Outdoor
-- Pavilion one booth with no route points (unreachable by routing); Campus Overview is a
-- static GPS-referenced image.

INSERT INTO places (rowid, serverId, name, type, contentType, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, equatorialCorrection, scale, minZoomLevel, maxZoomLevel, locationTechnology, sortText) VALUES
	(1, 'pl-hall-a', 'Exhibit Hall A', 'dynamic', 'exhibits', 'http://localhost:18080/files/agsconclave/maps/hall-a.png', 1.0, 0.0, 0.0, 1000.0, 600.0, NULL, 1.0, NULL, NULL, NULL, '1'),
	(2, 'pl-level-b', 'Conference Level B', 'dynamic', 'rooms', 'http://localhost:18080/files/agsconclave/maps/level-b.png', 1.0, 0.0, 0.0, 1000.0, 600.0, NULL, 1.0, NULL, NULL, NULL, '2'),
	(3, 'pl-pavilion', 'Outdoor Pavilion', 'dynamic', 'exhibits', 'http://localhost:18080/files/agsconclave/maps/pavilion.png', 1.0, 0.0, 0.0, 400.0, 300.0, NULL, 1.0, NULL, NULL, NULL, '3'),
	(4, 'pl-campus', 'Campus Overview', 'static', NULL, 'http://localhost:18080/files/agsconclave/maps/campus.png', 1.0, 0.0, 0.0, 1200.0, 900.0, 0.7431, 1.0, 0.5, 4.0, 'gps', '4');

INSERT INTO placeWatermarks (rowid, placeId, x, y, width, height, opacity) VALUES
	(1, 1, 820.0, 480.0, 150.0, 80.0, 0.8);

INSERT INTO placeSponsors (placeId, watermarkId, name, imageURL, exhibitorId, actionURL) VALUES
	(1, 1, 'Aurora Analytics', 'http://localhost:18080/files/agsconclave/logos/aurora.png', 'ex-101', 'agsconclave://exhibitor?exhibitor=ex-101');

INSERT INTO placeGPSPoints (serverId, placeId, actualCoordinateX, actualCoordinateY, mapCoordinateX, mapCoordinateY) VALUES
	('gps-1', 'pl-campus', -87.6200, 41.8890, 100.0, 100.0),
	('gps-2', 'pl-campus', -87.6100, 41.8890, 1100.0, 100.0),
	('gps-3', 'pl-campus', -87.6200, 41.8830, 100.0, 800.0);

INSERT INTO placeWifiSignals (serverId, bssid, reading, score, placeId, mapX, mapY) VALUES
	('wifi-1', '02:00:00:00:0a:01', -48, 1.0, 1, 200.0, 300.0),
	('wifi-2', '02:00:00:00:0a:02', -55, 0.8, 1, 800.0, 300.0);

-- backgroundColor: 0 = theme default, an RGB decimal = own colour; rooms are type 'room';
-- subPlaceId links a shape to another place (NULL = none)
INSERT INTO booths (rowid, serverId, placeId, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, z, actionUrl, subPlaceId) VALUES
	(1, 'bo-101', 1, '101', 0, '101', 'Aurora Analytics', 100.0, 150.0, 150.0, 120.0, 100.0, 150.0, 150.0, 120.0, 1, NULL, 'booth', 'ex-101', 1, NULL, NULL),
	(2, 'bo-102', 1, '102', 0, '102', 'Bastion Labs', 300.0, 150.0, 150.0, 120.0, 300.0, 150.0, 150.0, 120.0, 1, NULL, 'booth', 'ex-102', 1, NULL, NULL),
	(3, 'bo-103', 1, '103', 13428223, '103', 'Cumulus Systems', 500.0, 150.0, 150.0, 120.0, 500.0, 150.0, 150.0, 120.0, 1, NULL, 'booth', 'ex-103', 1, NULL, NULL),
	(4, 'bo-201', 1, '201', 0, '201', 'Northwind Events', 100.0, 330.0, 150.0, 120.0, 100.0, 330.0, 150.0, 120.0, 1, NULL, 'booth', 'ex-104', 1, NULL, NULL),
	(5, 'bo-202', 1, '202', 0, '202', 'Boothly', 300.0, 330.0, 200.0, 150.0, 300.0, 330.0, 200.0, 70.0, 0, NULL, 'booth', 'ex-105', 1, NULL, NULL),
	(6, 'bo-203', 1, '203', 0, '203', 'Cumulus Systems', 600.0, 330.0, 150.0, 120.0, 600.0, 330.0, 150.0, 120.0, 1, NULL, 'booth', 'ex-103', 1, NULL, NULL),
	(7, 'bo-stairs-a', 1, 'To Level B', 0, 'Level B', 'Escalator to Conference Level B', 880.0, 120.0, 100.0, 100.0, 880.0, 120.0, 100.0, 100.0, 1, NULL, 'room', NULL, 0, NULL, 2),
	(8, 'bo-b1', 2, 'Ballroom', 0, 'Ballroom', 'Grand Ballroom', 50.0, 50.0, 400.0, 200.0, 50.0, 50.0, 400.0, 200.0, 1, NULL, 'room', NULL, 0, NULL, NULL),
	(9, 'bo-b2', 2, 'Room 201', 0, '201', 'Room 201', 500.0, 50.0, 200.0, 200.0, 500.0, 50.0, 200.0, 200.0, 1, NULL, 'room', NULL, 0, NULL, NULL),
	(10, 'bo-b3', 2, 'Room 202', 0, '202', 'Room 202', 750.0, 50.0, 200.0, 200.0, 750.0, 50.0, 200.0, 200.0, 1, NULL, 'room', NULL, 0, NULL, NULL),
	(11, 'bo-p1', 3, 'P1', 0, 'P1', 'Waypoint Institute', 100.0, 100.0, 200.0, 150.0, 100.0, 100.0, 200.0, 150.0, 1, NULL, 'booth', 'ex-106', 1, NULL, NULL);

-- booth 202 is an L-shaped polygon; the last point repeats the first
INSERT INTO boothCoordinates (boothId, x, y, orderNumber) VALUES
	(5, 300.0, 330.0, 1), (5, 500.0, 330.0, 2), (5, 500.0, 400.0, 3), (5, 400.0, 400.0, 4),
	(5, 400.0, 480.0, 5), (5, 300.0, 480.0, 6), (5, 300.0, 330.0, 7);

INSERT INTO boothExhibitors (boothId, exhibitorId) VALUES
	(1, 1), (2, 2), (3, 3), (4, 4), (5, 5), (6, 3), (11, 6);

INSERT INTO boothExitPoints (boothId, x, y) VALUES
	(1, 175.0, 270.0), (4, 175.0, 330.0);

-- Route graph: the Hall A aisle (y = 300) a1-a2-a3-a4, the escalator a4-b1, the Level B
-- corridor b1-b2-b3. The Outdoor Pavilion has no route points.
INSERT INTO routePoints (serverId, placeId, coordinate, exitType) VALUES
	('rp-a1', 'pl-hall-a', '{"x":50,"y":300}', NULL),
	('rp-a2', 'pl-hall-a', '{"x":350,"y":300}', NULL),
	('rp-a3', 'pl-hall-a', '{"x":650,"y":300}', NULL),
	('rp-a4', 'pl-hall-a', '{"x":950,"y":300}', 'escalator'),
	('rp-b1', 'pl-level-b', '{"x":950,"y":300}', 'escalator'),
	('rp-b2', 'pl-level-b', '{"x":500,"y":300}', NULL),
	('rp-b3', 'pl-level-b', '{"x":100,"y":300}', NULL);

INSERT INTO routeConnections (serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES
	('rc-1', 'pl-hall-a', 'pl-hall-a', 'rp-a1', 'rp-a2', 300, 0),
	('rc-2', 'pl-hall-a', 'pl-hall-a', 'rp-a2', 'rp-a3', 300, 0),
	('rc-3', 'pl-hall-a', 'pl-hall-a', 'rp-a3', 'rp-a4', 300, 0),
	('rc-4', 'pl-hall-a', 'pl-level-b', 'rp-a4', 'rp-b1', 50, 0),
	('rc-5', 'pl-level-b', 'pl-level-b', 'rp-b1', 'rp-b2', 450, 0),
	('rc-6', 'pl-level-b', 'pl-level-b', 'rp-b2', 'rp-b3', 400, 0);

-- Tracks: root tracks have no parentServerId; trackType NULL is the default type "track"

INSERT INTO tracks (rowid, serverId, parentServerId, title, sortText, trackType) VALUES
	(1, 'tr-1', NULL, 'Technology', '1', NULL),
	(2, 'tr-2', 'tr-1', 'Cloud', '1', NULL),
	(3, 'tr-3', 'tr-1', 'Security', '2', NULL),
	(4, 'tr-4', NULL, 'Business', '2', NULL),
	(5, 'tr-5', NULL, 'Beginner', '1', 'Level'),
	(6, 'tr-6', NULL, 'Advanced', '2', 'Level');

-- Sessions: typeId 0 = main programme, 2 = entertainment (type 'Entertainment')

INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled, sortText) VALUES
	(1, 'ses-1', 'Opening Keynote: The Next Decade of Events', 'How hybrid formats, data and indoor navigation are changing the way attendees experience a show.', 'Grand Ballroom', NULL, 0, NULL, NULL, NULL, 0, 'a'),
	(2, 'ses-2', 'Cloud Platforms in Practice', 'Running registration, badge printing and lead retrieval on managed cloud platforms.', 'Room 201', NULL, 0, NULL, NULL, NULL, 0, 'b'),
	(3, 'ses-3', 'Securing Event Networks', 'Threat models and zero-trust patterns for networks that exist for three days.', 'Room 202', NULL, 0, NULL, NULL, NULL, 0, 'b'),
	(4, 'ses-4', 'Data-Driven Exhibitor Engagement', 'Turning booth traffic into follow-up that converts. Presented by Aurora Analytics.', 'Room 201', NULL, 0, 'ex-101', 'http://localhost:18080/files/agsconclave/logos/aurora.png', 'agsconclave://exhibitor?exhibitor=ex-101', 0, 'b'),
	(5, 'ses-5', 'Hands-on: Building Mobile Guides', 'A workshop: bring a laptop and build a small event guide. Check-in required.', 'Room 202', NULL, 0, NULL, NULL, NULL, 1, 'b'),
	(6, 'ses-6', 'Poster Session', 'Authors present their posters on navigation and crowd research.', 'Grand Ballroom', NULL, 0, NULL, NULL, NULL, 0, 'c'),
	(7, 'ses-7', 'Closing Panel: What We Learned', 'Speakers look back on three days of AGS Conclave.', 'Grand Ballroom', NULL, 0, NULL, NULL, NULL, 0, 'a'),
	(8, 'ses-8', 'Welcome Reception', 'Drinks, music and a first look at the pavilion.', 'Outdoor Pavilion', 'Entertainment', 2, NULL, NULL, NULL, 0, 'z'),
	(9, 'ses-9', 'Poster: Indoor Wayfinding with Sparse Beacons', 'Poster P-01.', 'Grand Ballroom', NULL, 0, NULL, NULL, NULL, 0, 'c'),
	(10, 'ses-10', 'Poster: Measuring Beacon Accuracy', 'Poster P-02.', 'Grand Ballroom', NULL, 0, NULL, NULL, NULL, 0, 'c'),
	(11, 'ses-11', 'Staff Briefing', 'Internal briefing for show staff.', 'Room 202', NULL, 0, NULL, NULL, NULL, 0, 'z');

-- Schedules: one occurrence each; ses-2 runs twice; sch-8 and sch-9 are sub-sessions of sch-7;
-- sch-12 is unlisted. Durations in minutes. rowColor 16777215 (white) = no colour.
INSERT INTO schedules (rowid, serverId, sessionId, date, duration, locationDescription, locationBoothId, parentServerId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, prepopulate, audienceResponseEnabled, questionsEnabled, unlisted, rowColor) VALUES
	(1, 'sch-1', 1, 1804518000, 60, 'Grand Ballroom', 'bo-b1', NULL, NULL, NULL, NULL, 1, 0, 1, 1, 0, 15132415),
	(2, 'sch-2', 2, 1804523400, 45, 'Room 201', 'bo-b2', NULL, NULL, NULL, NULL, 1, 0, 0, 0, 0, 16777215),
	(3, 'sch-3', 3, 1804523400, 45, 'Room 202', 'bo-b3', NULL, NULL, NULL, NULL, 1, 0, 0, 1, 0, 16777215),
	(4, 'sch-4', 4, 1804534200, 60, 'Room 201', 'bo-b2', NULL, 'ex-101', NULL, NULL, 1, 0, 0, 0, 0, 16777215),
	(5, 'sch-5', 5, 1804604400, 90, 'Room 202', 'bo-b3', NULL, NULL, NULL, NULL, 1, 0, 0, 0, 0, 16777215),
	(6, 'sch-6', 2, 1804620600, 45, 'Room 201', 'bo-b2', NULL, NULL, NULL, NULL, 1, 0, 0, 0, 0, 16777215),
	(7, 'sch-7', 6, 1804626000, 90, 'Grand Ballroom', 'bo-b1', NULL, NULL, NULL, NULL, 1, 0, 0, 0, 0, 16777215),
	(8, 'sch-8', 9, 1804626000, 30, 'Grand Ballroom', 'bo-b1', 'sch-7', NULL, NULL, NULL, 1, 0, 0, 0, 0, 16777215),
	(9, 'sch-9', 10, 1804627800, 30, 'Grand Ballroom', 'bo-b1', 'sch-7', NULL, NULL, NULL, 1, 0, 0, 0, 0, 16777215),
	(10, 'sch-10', 7, 1804712400, 60, 'Grand Ballroom', 'bo-b1', NULL, NULL, NULL, NULL, 1, 0, 1, 1, 0, 15132415),
	(11, 'sch-11', 8, 1804554000, 120, 'Outdoor Pavilion', 'bo-p1', NULL, NULL, NULL, NULL, 1, 0, 0, 0, 0, 16777215),
	(12, 'sch-12', 11, 1804687200, 30, 'Room 202', 'bo-b3', NULL, NULL, NULL, NULL, 0, 0, 0, 0, 1, 16777215);

INSERT INTO boothSchedules (boothId, scheduleId) VALUES
	(8, 1), (8, 7), (8, 8), (8, 9), (8, 10),
	(9, 2), (9, 4), (9, 6),
	(10, 3), (10, 5), (10, 12),
	(11, 11);

INSERT INTO trackSessions (trackId, sessionId) VALUES
	(4, 1), (5, 1),
	(2, 2), (5, 2),
	(3, 3), (6, 3),
	(4, 4), (5, 4),
	(2, 5), (6, 5),
	(1, 6),
	(4, 7),
	(3, 9), (6, 9),
	(3, 10), (6, 10);

-- The first attribute row of a schedule is read as its JSON array of extra buttons
INSERT INTO scheduleAttributes (scheduleId, name, value, visible) VALUES
	(1, 'buttons', '[{"label":"Keynote Slides","icon":"","css_class":"slides","target":"http://localhost:18080/files/agsconclave/handouts/keynote-slides.pdf"}]', 0),
	(1, 'survey_id', 'sv-session', 0),
	(1, 'Dress Code', 'Business casual', 1),
	(2, 'ratable', 'false', 0);

INSERT INTO sessionAttributes (sessionId, name, value, visible) VALUES
	(2, 'survey_id', 'sv-session', 0),
	(3, 'survey_id', 'sv-session', 0),
	(2, 'Level', 'Intermediate', 1),
	(5, 'Prerequisites', 'A laptop with a recent browser', 1);

INSERT INTO sessionHandouts (rowid, serverId, sessionId, name, permalink, type, sortText, holdUntil, removeAfter) VALUES
	(1, 'sh-1', 1, 'Keynote Slides', 'http://localhost:18080/files/agsconclave/handouts/keynote-slides.pdf', 'pdf', 'a', NULL, NULL),
	(2, 'sh-2', 5, 'Workshop Exercises', 'http://localhost:18080/files/agsconclave/handouts/workshop-exercises.pdf', 'pdf', 'a', NULL, NULL),
	(3, 'sh-3', 7, 'Panel Summary', 'http://localhost:18080/files/agsconclave/handouts/panel-summary.pdf', 'pdf', 'a', 1804719600, NULL);

-- Speakers

INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, twitter, linkedin, facebook, website, email, phone, sort_text) VALUES
	(1, 'sp-1', 'Dana Whitfield', 'Chief Technology Officer', 'Northwind Events', 'Dana has built event platforms for twenty years and chairs the AGS technology council.', 'http://localhost:18080/files/agsconclave/speakers/whitfield.jpg', NULL, 'danaw', NULL, NULL, 'http://localhost:18080/files/agsconclave/web/whitfield.html', 'dana@northwind-events.example', NULL, 'whitfield dana'),
	(2, 'sp-2', 'Ravi Menon', 'Cloud Architect', 'Cumulus Systems', 'Ravi designs cloud platforms for registration at scale.', 'http://localhost:18080/files/agsconclave/speakers/menon.jpg', NULL, NULL, NULL, NULL, NULL, 'ravi@cumulus.example', NULL, 'menon ravi'),
	(3, 'sp-3', 'Elena Kovacs', 'Security Lead', 'Bastion Labs', 'Elena researches network security for temporary venues.', NULL, 'Employed by an exhibitor (Bastion Labs).', NULL, NULL, NULL, NULL, NULL, NULL, 'kovacs elena'),
	(4, 'sp-4', 'Marcus Bell', 'Product Manager', 'Boothly', 'Marcus brings booth hardware from prototype to trade floor.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'bell marcus'),
	(5, 'sp-5', 'Aiko Tanaka', 'Research Scientist', 'Waypoint Institute', 'Aiko studies indoor positioning and crowd flow.', 'http://localhost:18080/files/agsconclave/speakers/tanaka.jpg', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'tanaka aiko');

INSERT INTO speakerTypes (speakerId, type) VALUES
	(1, 'Keynote'), (2, 'Speaker'), (3, 'Speaker'), (3, 'author'), (4, 'Speaker'), (5, 'author');

INSERT INTO speakerAttributes (speakerId, name, value, visible) VALUES
	(1, 'survey_id', 'sv-speaker', 0),
	(2, 'survey_id', 'sv-speaker', 0),
	(2, 'Favourite Tool', 'Terraform', 1);

INSERT INTO scheduleSpeakers (scheduleId, speakerId, role) VALUES
	(1, 1, 'Keynote'),
	(2, 2, ''),
	(3, 3, 'Presenter'),
	(4, 4, ''),
	(5, 2, 'Instructor'), (5, 4, 'Instructor'),
	(6, 2, ''),
	(8, 5, 'Author'),
	(9, 3, 'Author'),
	(10, 1, 'Moderator'), (10, 3, 'Panelist'), (10, 4, 'Panelist');

-- Abstracts (papers). pa-4 keeps its body under embargo until the last show day.

INSERT INTO papers (rowid, serverId, name, body, bodyCRC32, datePublished, truncated, fullPaper, fullPaperIsDownload, authors, number, paperType, category, subcategory, embargoDate, embargoType, keywords, sortText) VALUES
	(1, 'pa-1', 'Indoor Wayfinding with Sparse Beacons', 'We show that one beacon per 400 square metres is enough for aisle-level routing when route graphs constrain the position estimate.', NULL, 1740823200, 0, NULL, 0, 'Aiko Tanaka, Elena Kovacs', 'P-01', 'poster', 'Navigation', 'Indoor', NULL, NULL, 'beacons, routing', 'indoor wayfinding'),
	(2, 'pa-2', 'Measuring Beacon Accuracy in Crowded Halls', 'Signal strength drops by up to 12 dB when a hall fills; we propose a per-hour calibration.', NULL, 1740823200, 0, NULL, 0, 'Aiko Tanaka', 'P-02', 'poster', 'Navigation', 'Beacons', NULL, NULL, 'beacons, calibration', 'measuring beacon accuracy'),
	(3, 'pa-3', 'Scaling Event Data Sync', 'A sync protocol that ships one database file per show and small deltas for user data.', NULL, 1743501600, 0, 'http://localhost:18080/files/agsconclave/papers/scaling-event-data-sync.pdf', 1, 'Ravi Menon', 'T-01', 'paper', 'Systems', 'Sync', NULL, NULL, 'sync, sqlite', 'scaling event data sync'),
	(4, 'pa-4', 'Attendee Flow Between Halls', 'Results are embargoed until the closing panel.', NULL, 1743501600, 0, NULL, 0, 'Aiko Tanaka', 'T-02', 'paper', 'Systems', 'Crowds', 1804712400, 'body', 'crowds', 'attendee flow');

INSERT INTO paperAuthors (paperId, speakerId) VALUES
	(1, 5), (1, 3), (2, 5), (3, 2), (4, 5);

INSERT INTO sessionPapers (sessionId, sessionServerId, paperServerId, posterNumber) VALUES
	(9, 'ses-9', 'pa-1', 'P-01'),
	(10, 'ses-10', 'pa-2', 'P-02'),
	(2, 'ses-2', 'pa-3', NULL);

-- People (attendee directory); pe-5 is hidden

INSERT INTO people (rowid, serverId, attendee_id, name, title, company, bio, photoUrl, sortText, hide, address1, address2, city, state, zip, country, email, phone, twitter, facebook, linkedin) VALUES
	(1, 'pe-1', 'att-5001', 'Grace Ortiz', 'Event Director', 'Northwind Events', 'Runs the AGS Conclave programme.', 'http://localhost:18080/files/agsconclave/people/ortiz.jpg', 'ortiz grace', 0, '5 Park Place', NULL, 'New York', 'NY', '10007', 'USA', 'grace@northwind-events.example', '+1 212 555 0144', 'graceo', NULL, NULL),
	(2, 'pe-2', 'att-5002', 'Liam Novak', 'Developer', 'Cumulus Systems', 'Builds registration back ends.', NULL, 'novak liam', 0, NULL, NULL, 'Seattle', 'WA', NULL, 'USA', 'liam@cumulus.example', NULL, NULL, NULL, NULL),
	(3, 'pe-3', 'att-5003', 'Priya Shah', 'Sales Engineer', 'Aurora Analytics', 'Shows Aurora at booth 101.', NULL, 'shah priya', 0, NULL, NULL, 'Chicago', 'IL', NULL, 'USA', 'priya@aurora-analytics.example', '+1 312 555 0111', NULL, NULL, NULL),
	(4, 'pe-4', 'att-5004', 'Tom Becker', 'Account Manager', 'Aurora Analytics', NULL, NULL, 'becker tom', 0, NULL, NULL, 'Chicago', 'IL', NULL, 'USA', 'tom@aurora-analytics.example', NULL, NULL, NULL, NULL),
	(5, 'pe-5', 'att-5005', 'Sam Hidden', 'Guest', 'Private', NULL, NULL, 'hidden sam', 1, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL);

INSERT INTO personAttributes (personId, name, value, visible) VALUES
	(1, 'interests', 'Wayfinding, mobile guides', 1),
	(2, 'interests', 'Cloud platforms', 1);

INSERT INTO peopleGroups (personId, groupName) VALUES
	(1, 'Organizers'), (2, 'Attendees'), (2, 'Developers'), (3, 'Exhibitor Staff'), (4, 'Exhibitor Staff');

-- Documents and dailies

INSERT INTO documents (rowid, serverId, name, url, type, sortText) VALUES
	(1, 'doc-1', 'Attendee Guide', 'http://localhost:18080/files/agsconclave/documents/attendee-guide.pdf', 'document', 'a'),
	(2, 'doc-2', 'Floor Plan', 'http://localhost:18080/files/agsconclave/documents/floor-plan.pdf', 'document', 'b'),
	(3, 'doc-3', 'Code of Conduct', 'http://localhost:18080/files/agsconclave/documents/code-of-conduct.pdf', 'document', 'c'),
	(4, 'doc-4', 'Conclave Daily - Day 1', 'http://localhost:18080/files/agsconclave/documents/daily-day1.pdf', 'daily', 'a'),
	(5, 'doc-5', 'Conclave Daily - Day 2', 'http://localhost:18080/files/agsconclave/documents/daily-day2.pdf', 'daily', 'b');

INSERT INTO documentCategories (documentId, level1, level2, level3) VALUES
	(1, 'Guides', NULL, NULL),
	(2, 'Guides', 'Maps', NULL),
	(3, 'Policies', NULL, NULL);

-- Library

INSERT INTO books (rowid, serverId, name, description, imageUrl, type) VALUES
	(1, 'bk-1', 'The Event Technology Handbook', 'A practical guide to apps, beacons and data at live events.', 'http://localhost:18080/files/agsconclave/library/handbook.jpg', 'Book'),
	(2, 'bk-2', 'Proceedings of AGS Conclave 2026', 'Papers and posters of last year''s conclave.', NULL, 'Proceedings');

INSERT INTO bookLinks (bookId, name, url, price) VALUES
	(1, 'Print edition', 'http://localhost:18080/files/agsconclave/library/handbook.html', '$29.99'),
	(1, 'Sample chapter', 'http://localhost:18080/files/agsconclave/library/handbook-sample.pdf', NULL),
	(2, 'Download proceedings', 'http://localhost:18080/files/agsconclave/library/proceedings-2026.pdf', NULL);

-- News (RSS items), press items, videos

INSERT INTO newsItems (feedName, title, date, permalink) VALUES
	('Conclave News', 'Programme for AGS Conclave 2027 published', 1740823200, 'http://localhost:18080/files/agsconclave/news/programme.html'),
	('Conclave News', 'Registration opens', 1736953200, 'http://localhost:18080/files/agsconclave/news/registration.html'),
	('Conclave News', 'Outdoor Pavilion added for 2027', 1743501600, 'http://localhost:18080/files/agsconclave/news/pavilion.html'),
	('Partner Blog', 'Aurora Analytics announces live dashboards', 1746439200, 'http://localhost:18080/files/agsconclave/news/aurora-dashboards.html');

INSERT INTO pressItems (serverId, name, url, date) VALUES
	('pi-1', 'Press Release: AGS Conclave 2027 Dates Announced', 'http://localhost:18080/files/agsconclave/press/dates.pdf', 1736499600),
	('pi-2', 'Press Kit', 'http://localhost:18080/files/agsconclave/press/press-kit.pdf', 1743501600),
	('pi-3', 'Press Release: Closing Figures', 'http://localhost:18080/files/agsconclave/press/closing.pdf', 1804719600);

INSERT INTO videos (rowid, serverId, title, summary, thumbnail, date, externalId) VALUES
	(1, 'vi-1', 'AGS Conclave 2026 Highlights', 'Three days in three minutes.', 'http://localhost:18080/files/agsconclave/videos/highlights.jpg', 1743501600, NULL),
	(2, 'vi-2', 'Opening Keynote 2026', 'Last year''s opening keynote in full.', 'http://localhost:18080/files/agsconclave/videos/keynote-2026.jpg', 1740823200, 'AgsKeynote26');

INSERT INTO videoFormats (videoId, type, url) VALUES
	('vi-1', 'mp4', 'http://localhost:18080/files/agsconclave/videos/highlights.mp4'),
	('vi-2', 'youtube', 'http://www.youtube.com/watch?v=AgsKeynote26');

-- Premium documents (paid; no purchase is seeded)

INSERT INTO premiumDocuments (rowid, serverId, name, price, date, pageCount, thumbnailUrl, resourceName, webUrl, description) VALUES
	(1, 'pd-1', 'Event Technology Market Report 2027', '$4.99', 1746439200, 48, 'http://localhost:18080/files/agsconclave/premium/market-report.jpg', 'market-report-2027.pdf', 'http://localhost:18080/files/agsconclave/premium/market-report.html', 'Market sizes and trends for event apps, beacons and registration.'),
	(2, 'pd-2', 'Attendee Flow Study', '$9.99', 1748772000, 120, NULL, 'attendee-flow-study.pdf', NULL, 'The full study behind the closing panel.');

-- Local places

INSERT INTO localPlaces (rowid, serverId, name, description, type, subtype, sortText, address, website, phone, latitude, longitude) VALUES
	(1, 'lp-1', 'Riverside Grill', 'Steaks and salads five minutes from the venue.', 'Restaurant', 'American', 'riverside grill', '200 River Walk, Chicago, IL', 'http://localhost:18080/files/agsconclave/web/riverside.html', '+1 312 555 0201', 41.8869, -87.6187),
	(2, 'lp-2', 'Trattoria Nove', 'Fresh pasta; groups welcome.', 'Restaurant', 'Italian', 'trattoria nove', '9 Wacker Drive, Chicago, IL', NULL, '+1 312 555 0202', 41.8858, -87.6230),
	(3, 'lp-3', 'Harbor View Hotel', 'Show hotel with a shuttle to the venue.', 'Hotel', 'Full Service', 'harbor view hotel', '1 Harbor Drive, Chicago, IL', 'http://localhost:18080/files/agsconclave/web/harbor.html', '+1 312 555 0203', 41.8890, -87.6140),
	(4, 'lp-4', 'Lakeside Inn', 'Quiet boutique hotel by the lake.', 'Hotel', 'Boutique', 'lakeside inn', '45 Shore Road, Chicago, IL', NULL, '+1 312 555 0204', 41.8921, -87.6105),
	(5, 'lp-5', 'Metro Coffee', 'Espresso from 6:30.', 'Cafe', 'Coffee', 'metro coffee', '12 State Street, Chicago, IL', NULL, NULL, 41.8842, -87.6278);

-- Guided tours: tourId / tourStopId refer to serverIds; tour-2 is sold through an in-app product

INSERT INTO guidedTours (rowid, serverId, name, description, imageURL, product_id) VALUES
	(1, 'tour-1', 'Expo Highlights Tour', 'A 20-minute walk past five stands you should not miss.', 'http://localhost:18080/files/agsconclave/tours/highlights.jpg', NULL),
	(2, 'tour-2', 'Research Deep Dive', 'An audio tour through the research posters.', NULL, 'agsconclave.tour.research');

INSERT INTO tourStops (rowid, serverId, tourId, name, description, submissionId, position, exhibitorId, boothId) VALUES
	(1, 'ts-1', 'tour-1', 'Aurora Analytics', 'See live attendance data for the hall.', NULL, 1, 'ex-101', 'bo-101'),
	(2, 'ts-2', 'tour-1', 'Bastion Labs', 'How the show network stays safe.', NULL, 2, 'ex-102', 'bo-102'),
	(3, 'ts-3', 'tour-1', 'Boothly', 'Set up a beacon kit yourself.', NULL, 3, 'ex-105', 'bo-202'),
	(4, 'ts-4', 'tour-2', 'Poster P-01', 'Indoor wayfinding with sparse beacons.', 'pa-1', 1, NULL, 'bo-b1'),
	(5, 'ts-5', 'tour-2', 'Waypoint Institute', 'Meet the researchers at the pavilion.', NULL, 2, 'ex-106', 'bo-p1');

INSERT INTO tourStopAssets (serverId, tourStopId, description, imageURL, audioURL) VALUES
	('tsa-1', 'ts-1', 'The Aurora wall of screens.', 'http://localhost:18080/files/agsconclave/tours/aurora.jpg', 'http://localhost:18080/files/agsconclave/tours/aurora.mp3'),
	('tsa-2', 'ts-2', 'Bastion''s gateway rack.', 'http://localhost:18080/files/agsconclave/tours/bastion.jpg', NULL),
	('tsa-3', 'ts-3', 'Boothly beacon kit.', NULL, 'http://localhost:18080/files/agsconclave/tours/boothly.mp3'),
	('tsa-4', 'ts-4', 'Poster P-01 explained by its author.', NULL, 'http://localhost:18080/files/agsconclave/tours/poster-p01.mp3');

-- Surveys: parentId holds the parent survey's serverId (sv-speaker-sub is asked per speaker
-- by the extendedspeakers question of sv-session). Survey serverIds contain no "_".

INSERT INTO surveys (rowid, serverId, name, intro, parentId, live) VALUES
	(1, 'sv-session', 'Session Feedback', 'Tell us how this session went.', NULL, 1),
	(2, 'sv-speaker-sub', 'Speaker Rating', NULL, 'sv-session', 1),
	(3, 'sv-exhibitor', 'Exhibitor Feedback', 'Two questions about your visit.', NULL, 1),
	(4, 'sv-speaker', 'Speaker Feedback', NULL, NULL, 1),
	(5, 'sv-product', 'Product Interest', NULL, NULL, 1),
	(6, 'sv-lead', 'Lead Qualification', 'Ask the visitor before saving the lead.', NULL, 1),
	(7, 'sv-hunt', 'Expo Explorer Wrap-up', 'You finished the hunt! One last question.', NULL, 1);

INSERT INTO surveyQuestions (rowid, surveyId, question, answerType, questionIndex, instructionsText) VALUES
	(1, 1, 'Before you start', 'instructions', 1, 'Your answers are anonymous.'),
	(2, 1, 'About the session', 'session_description', 2, NULL),
	(3, 1, 'Overall rating', 'rating', 3, NULL),
	(4, 1, 'Rate the speakers', 'extendedspeakers', 4, NULL),
	(5, 1, 'Which topics should we cover next year?', 'multiselect', 5, NULL),
	(6, 1, 'Comments', 'text', 6, NULL),
	(7, 2, 'Presentation skills', 'rating', 1, NULL),
	(8, 2, 'Knowledge of the subject', 'rating6', 2, NULL),
	(9, 3, 'How useful was your visit?', 'rating10', 1, NULL),
	(10, 3, 'What interested you most?', 'singleselect', 2, NULL),
	(11, 3, 'Comments', 'text', 3, NULL),
	(12, 4, 'Rate this speaker', 'rating', 1, NULL),
	(13, 4, 'Comments', 'text', 2, NULL),
	(14, 5, 'When do you plan to buy?', 'singleselect', 1, NULL),
	(15, 5, 'Notes', 'text', 2, NULL),
	(16, 6, 'Interest level', 'singleselect', 1, NULL),
	(17, 6, 'Products of interest', 'multiselect', 2, NULL),
	(18, 6, 'Follow-up notes', 'text', 3, NULL),
	(19, 7, 'Did you enjoy the hunt?', 'rating', 1, NULL),
	(20, 7, 'Suggestions', 'text', 2, NULL);

INSERT INTO surveyQuestionChoices (surveyQuestionId, choice, choiceIndex) VALUES
	(5, 'Indoor navigation', 1), (5, 'Event security', 2), (5, 'Cloud platforms', 3),
	(10, 'Products', 1), (10, 'Demo', 2), (10, 'Staff', 3),
	(14, 'This quarter', 1), (14, 'This year', 2), (14, 'Just looking', 3),
	(16, 'Hot', 1), (16, 'Warm', 2), (16, 'Cold', 3),
	(17, 'Insights Dashboard', 1), (17, 'Stream Connector', 2);

-- Treasure hunts. codeHash = lower-case hex SHA-1 of (hunt serverId
-- + "p6ag9SEqaDRerECrastudRuyachuTa9H" + lower-cased code), as TreasureHuntFragment checks it.
-- Codes: hunt-1 AURORA101 / BASTION102 / PAVILION; hunt-2 KEYNOTE / POSTERS / AURORA101.

INSERT INTO treasureHunts (rowid, serverId, name, template, pointsRequired, surveyServerId) VALUES
	(1, 'hunt-1', 'Expo Explorer', '<!-- BEGIN: main --><!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1"><script src="{JQUERYURL}"></script></head><body><h1>Expo Explorer</h1><p>Collect 30 points by visiting stands.</p><!-- BEGIN: noprofile --><p class="noprofile">Fill in your profile to take part.</p><!-- END: noprofile --><!-- BEGIN: completed --><p class="completed">Hunt completed!</p><!-- END: completed --><form><input type="text" name="code" placeholder="Code"><input type="hidden" name="hunt" value="{HUNTID}"> <a href="{URLSCHEME}://huntCode">Submit code</a></form><!-- BEGIN: goals --><ul class="goals"><!-- BEGIN: goal --><li id="goal{GOALID}" class="{GOALCOMPLETED}">{GOALNAME} {DESCRIPTION}<!-- BEGIN: points --> ({POINTS} points)<!-- END: points --></li><!-- END: goal --></ul><p>Points: {TOTALPOINTS}</p><!-- END: goals --></body></html><!-- END: main -->', 30, 'sv-hunt'),
	(2, 'hunt-2', 'Session Sleuth', '<!-- BEGIN: main --><!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1"><script src="{JQUERYURL}"></script></head><body><h1>Session Sleuth</h1><p>Find the codes announced in sessions.</p><!-- BEGIN: noprofile --><p class="noprofile">Fill in your profile to take part.</p><!-- END: noprofile --><!-- BEGIN: completed --><p class="completed">All codes found!</p><!-- END: completed --><form><input type="text" name="code" placeholder="Code"><input type="hidden" name="hunt" value="{HUNTID}"> <a href="{URLSCHEME}://huntCode">Submit code</a></form><!-- BEGIN: goals --><ul class="goals"><!-- BEGIN: goal --><li id="goal{GOALID}" class="{GOALCOMPLETED}">{GOALNAME} {DESCRIPTION}<!-- BEGIN: points --> ({POINTS} points)<!-- END: points --></li><!-- END: goal --></ul><!-- END: goals --></body></html><!-- END: main -->', NULL, NULL);

INSERT INTO treasureHuntGoals (rowid, treasureHuntId, name, description, link, points, codeHash, surveyServerId, exhibitorId, placeId, xCoordinate, yCoordinate) VALUES
	(1, 1, 'Visit Aurora Analytics', 'The code is on the screen wall.', NULL, 10, 'c10b307b92615d127a75740f6111b3a587dcb7e9', NULL, 'ex-101', NULL, NULL, NULL),
	(2, 1, 'Find the Bastion Gateway', 'Ask for the code at the demo desk.', NULL, 10, 'dbfae0ff833a86340dad44a6a0ad46eadba95dd6', NULL, 'ex-102', NULL, NULL, NULL),
	(3, 1, 'Meet us at the Pavilion', 'The code hangs at the tent entrance.', NULL, 20, '23a4f67b37b8487f2611522131c170bb648bb7a2', NULL, NULL, 'pl-pavilion', 200.0, 175.0),
	(4, 2, 'Attend the Opening Keynote', 'The code is on the last slide.', 'agsconclave://event?event=sch-1', 0, '8986b6a5dfac8402cfb2d750c7d4c6e876177523', NULL, NULL, NULL, NULL, NULL),
	(5, 2, 'Join the Poster Session', NULL, NULL, 0, 'da962acb2aca8d4b9565d1f517737c452934171b', NULL, NULL, NULL, NULL, NULL),
	(6, 2, 'Visit Aurora Analytics', 'The same code as in Expo Explorer.', NULL, 0, '52d6dcf510cc28ce03bd3a6c14b42cad8caee02c', NULL, 'ex-101', NULL, NULL, NULL);

-- Alerts. conferenceAlerts.status is the title, fromExhibitorId an exhibitor rowid, filter 1 =
-- targeted, android 0 = not for Android. ca-5 is dated in the show (not due yet).

INSERT INTO conferenceAlerts (rowid, serverId, status, description, date, fromExhibitorId, filter, android) VALUES
	(1, 'ca-1', 'Registration is open', 'Badge pickup opens in the Hall A lobby at 8:00 on each show day.', 1736953200, NULL, 0, 1),
	(2, 'ca-2', 'Live demo at booth 101', 'Aurora Analytics shows live attendance dashboards daily at 11:00.', 1738411200, '1', 0, 1),
	(3, 'ca-3', 'VIP lounge invitation', 'Your badge opens the VIP lounge on Level B.', 1739188800, NULL, 1, 1),
	(4, 'ca-4', 'Update your iPhone app', 'A new version is in the App Store.', 1740823200, NULL, 0, 0),
	(5, 'ca-5', 'Closing panel starts soon', 'Head to the Grand Ballroom.', 1804712400, NULL, 0, 1);

INSERT INTO geofencedAlerts (rowid, serverId, title, description, placeServerId, recurring, approved) VALUES
	(1, 'ga-1', 'Welcome to the Pavilion', 'Grab a drink at the Waypoint Institute tent.', 'pl-pavilion', 0, 1),
	(2, 'ga-2', 'Unapproved alert', 'Not shown.', 'pl-hall-a', 1, 0);

INSERT INTO shellAlerts (rowid, date, title, description, showOnAndroid) VALUES
	(1, 1736499600, 'AGS Conclave 2027 is available', 'Open the show to see the programme.', 1),
	(2, 1736499600, 'iOS only', 'Not shown on Android.', 0);

-- Geofences, beacons and beacon alerts arrive as server-encrypted JSON: their JSON and keys are
-- in 24-background.sql (in clear; the stand-in encrypts them when it builds the database).

INSERT INTO geofences (serverId, decryptKey, encryptedAsJson) VALUES
	('gf-1', NULL, NULL);

INSERT INTO beacons (rowid, serverId, decryptKey, encryptedAsJson) VALUES
	(1, 'bc-1', NULL, NULL),
	(2, 'bc-2', NULL, NULL);

INSERT INTO beaconAlerts (serverId, decryptKey, encryptedAsJson, beaconServerId, beaconGroupName, geofenceServerId) VALUES
	('ba-1', NULL, NULL, 'bc-1', 'Hall A', NULL),
	('ba-2', NULL, NULL, NULL, NULL, 'gf-1');

-- Screens besides the dashboard (05-screens.sql): JSON definitions rendered by
-- ScreenRendererFragment (an html block, [[name]] = a resources image); roomCalendar configures
-- the calendar grid (eventCalendar?calendarId=roomCalendar).

INSERT INTO screens (name, json) VALUES
	('welcome', '{"name":"welcome","title":"Welcome","version":1,"css":"h1{color:#1a5fb4}","resources":{"logo":"http://localhost:18080/files/agsconclave/images/logo.png"},"content":[{"type":"html","content":"<img src=\"[[logo]]\" alt=\"AGS Conclave\"><h1>Welcome to AGS Conclave 2027</h1><p>Three days of talks, posters and exhibits, 8 to 10 March 2027.</p><p><a href=\"agsconclave://events\">See the schedule</a></p>"}]}'),
	('aboutShow', '{"name":"aboutShow","title":"About AGS Conclave","version":1,"content":[{"type":"html","content":"<h1>AGS Conclave 2027</h1><p>The annual meeting of the AGS community: event technology, navigation and data.</p><p>Exhibit Hall A and Conference Level B, 8 to 10 March 2027.</p>"}]}'),
	('aboutApp', '{"name":"aboutApp","title":"About This App","version":1,"content":[{"type":"html","content":"<h1>AGS Conclave Guide</h1><p>Your guide to sessions, exhibitors and maps of AGS Conclave 2027.</p>"}]}'),
	('roomCalendar', '{"name":"roomCalendar","title":"Sessions by Room","version":1,"content":[{"type":"calendar","calendarName":"Sessions by Room","displayBy":"rooms","orientation":"horizontal","eventType":null,"trackId":null}]}');

-- Shell screens (multi-show shell pages)

INSERT INTO shellScreens (rowid, name, title, content) VALUES
	(1, 'selectShow', 'Shows', '<html><body><img src="[[banner]]" alt=""><h1>AGS Events</h1><p><a href="agsconclave://selectShow">AGS Conclave 2027</a></p></body></html>'),
	(2, 'about', 'About', '<html><body><h1>AGS Events</h1><p>All AGS shows in one app.</p></body></html>');

INSERT INTO shellScreenResources (screenId, name, type, value) VALUES
	(1, 'banner', 'resource', 'http://localhost:18080/files/agsconclave/images/shell-banner.png'),
	(2, 'year', 'text', '2027');
