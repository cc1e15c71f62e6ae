-- Screens of the sample show: the dashboard (rendered by ScreenRendererFragment with the theme's
-- "dashboard" template). Button images are the theme's placeholder images on the server stand-in.

INSERT INTO screens (name, json) VALUES ('dashboard', '{"name": "dashboard", "title": "AGS Conclave 2027", "version": 1, "content": [{"type": "buttonGrid", "content": [
 {"target": "events", "caption": "Schedule", "image": "http://localhost:18080/api/agsconclave/data/theme/btn-schedule.png"},
 {"target": "exhibitors", "caption": "Exhibitors", "image": "http://localhost:18080/api/agsconclave/data/theme/btn-exhibitors.png"},
 {"target": "speakers", "caption": "Speakers", "image": "http://localhost:18080/api/agsconclave/data/theme/btn-speakers.png"},
 {"target": "places", "caption": "Maps", "image": "http://localhost:18080/api/agsconclave/data/theme/btn-places.png"},
 {"target": "messages", "caption": "Messages", "image": "http://localhost:18080/api/agsconclave/data/theme/btn-messages.png"},
 {"target": "settings", "caption": "Settings", "image": "http://localhost:18080/api/agsconclave/data/theme/btn-settings.png"}
]}]}');
