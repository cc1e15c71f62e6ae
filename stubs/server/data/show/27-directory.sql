-- Directory: the CRC32 (decimal, of the UTF-8 text) of each paper's body, which the app
-- sends to abstract_body_on_demand to learn whether its copy of the body is current.
UPDATE papers SET bodyCRC32 = '860445520' WHERE serverId = 'pa-1';
UPDATE papers SET bodyCRC32 = '3561706723' WHERE serverId = 'pa-2';
UPDATE papers SET bodyCRC32 = '3090351206' WHERE serverId = 'pa-3';
UPDATE papers SET bodyCRC32 = '1465885051' WHERE serverId = 'pa-4';
-- The exhibitors' base scores for Locate Me (a score of 0 keeps an exhibitor out of its results).
UPDATE exhibitors SET score = 50;
