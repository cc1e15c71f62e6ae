-- Background jobs: the JSON of the geofences, beacons and beacon alerts (10-seed.sql) as the server
-- sends it, with each row's decryptKey. It is kept here in clear; the stand-in encrypts
-- encryptedAsJson when it builds the database (EncryptedRows). Flags and numbers are text, as the
-- app compares them ("true").
-- gf-1 circles the Outdoor Pavilion on the campus map (150 m); ba-2 is its alert.
-- bc-1 stands at the Hall A entrance and sends ba-1; bc-2, in group "Hall A" (so it sends ba-1 as
-- well), marks the Aurora Analytics stand: ba-3 is the treasure hunt goal of code AURORA101.

UPDATE geofences SET decryptKey = 'Jq4rT8vLm2Xw', encryptedAsJson =
	'{"name":"Outdoor Pavilion","external_id":"gf-1","latitude":41.8860,"longitude":-87.6150,"radius":150,"deleted":false}'
	WHERE serverId = 'gf-1';

UPDATE beacons SET decryptKey = 'b7Kd0QsZr1Np', encryptedAsJson =
	'{"_id":"bc-1","name":"Hall A Entrance","physical_label":"HA-01","external_id":"bc-1","guid":"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6","major_version":"1","minor_version":"101","activated":"true","deleted":"false","version":1}'
	WHERE serverId = 'bc-1';

UPDATE beacons SET decryptKey = 'Wm3eYc9Hu5Ta', encryptedAsJson =
	'{"_id":"bc-2","name":"Aurora Analytics Stand","physical_label":"HA-02","external_id":"bc-2","group_name":"Hall A","guid":"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6","major_version":"1","minor_version":"102","activated":"true","deleted":"false","version":1}'
	WHERE serverId = 'bc-2';

UPDATE beaconAlerts SET decryptKey = 'Pz8nGk2Vx6Rb', encryptedAsJson =
	'{"_id":"ba-1","subject":"Welcome to Hall A","message":"Aurora Analytics shows live attendance dashboards at booth 101.","exhibitor_id":"ex-101","trigger_distance":"Near","repeat_duration":"60","type":"alert","deleted":"false"}'
	WHERE serverId = 'ba-1';

UPDATE beaconAlerts SET decryptKey = 'Hs5cLq7Fw0Ye', encryptedAsJson =
	'{"_id":"ba-2","subject":"Happy hour at the Pavilion","message":"Waypoint Institute serves drinks at its tent until 18:00.","repeat_duration":"0","type":"alert","deleted":"false"}'
	WHERE serverId = 'ba-2';

INSERT INTO beaconAlerts (serverId, decryptKey, encryptedAsJson, beaconServerId, beaconGroupName, geofenceServerId) VALUES
	('ba-3', 'Tn1vBx4Ke9Md',
	'{"_id":"ba-3","subject":"Treasure Hunt","message":"You reached a hunt goal.","trigger_distance":"Immediate","repeat_duration":"0","type":"treasureHuntGoal","treasure_hunt_code":"AURORA101","deleted":"false"}',
	'bc-2', NULL, NULL);
