-- Media: a free premium document (price $0.00), downloaded without a purchase.

INSERT INTO premiumDocuments (rowid, serverId, name, price, date, pageCount, thumbnailUrl, resourceName, webUrl, description) VALUES
	(3, 'pd-3', 'Exhibitor Prospectus 2027', '$0.00', 1746439200, 12, NULL, 'exhibitor-prospectus-2027.pdf', NULL, 'Stand sizes, prices and deadlines for exhibitors.');
