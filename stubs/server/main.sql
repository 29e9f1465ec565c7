-- Local stand-in for the app's servers: source of the content database main.sqlite
-- (http://maps.example/files/sqliteForAll/1900/main.sqlite), built from this file when the stub server starts.
-- Places lie inside the streets of map.osm. SQLiteOpenHelper opens the file at version 1.
PRAGMA user_version = 1;

CREATE TABLE version (sqlite INTEGER);
INSERT INTO version (sqlite) VALUES (10);

CREATE TABLE map_list_first (map_id INTEGER, map_name_en TEXT, map_name_de TEXT, map_name_es TEXT, map_name_fr TEXT,
 map_name_it TEXT, map_name_ja TEXT, map_name_ko TEXT, map_name_pt TEXT, map_name_ru TEXT, map_name_zh TEXT);
INSERT INTO map_list_first VALUES
 (1, 'Sights', 'Sehenswürdigkeiten', 'Lugares de interés', 'Sites touristiques', 'Attrazioni', '観光スポット', '관광 명소', 'Pontos turísticos', 'Достопримечательности', '景点'),
 (2, 'Food and drink', 'Essen und Trinken', 'Comida y bebida', 'Restauration', 'Cibo e bevande', '飲食', '음식과 음료', 'Comida e bebida', 'Еда и напитки', '餐饮'),
 (3, 'Shopping', 'Einkaufen', 'Compras', 'Shopping', 'Shopping', 'ショッピング', '쇼핑', 'Compras', 'Покупки', '购物');

CREATE TABLE map_list (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, map_id INTEGER, map_id_first INTEGER,
 map_name_en TEXT, map_name_de TEXT, map_name_es TEXT, map_name_fr TEXT, map_name_it TEXT, map_name_ja TEXT,
 map_name_ko TEXT, map_name_pt TEXT, map_name_ru TEXT, map_name_zh TEXT, map_icon TEXT);
INSERT INTO map_list (map_id, map_id_first, map_name_en, map_name_de, map_name_es, map_name_fr, map_name_it, map_name_ja,
 map_name_ko, map_name_pt, map_name_ru, map_name_zh, map_icon) VALUES
 (11, 1, 'Museums', 'Museen', 'Museos', 'Musées', 'Musei', '博物館', '박물관', 'Museus', 'Музеи', '博物馆', 'museum'),
 (12, 1, 'Monuments', 'Denkmäler', 'Monumentos', 'Monuments', 'Monumenti', '記念碑', '기념물', 'Monumentos', 'Памятники', '纪念碑', 'monument'),
 (21, 2, 'Restaurants', 'Restaurants', 'Restaurantes', 'Restaurants', 'Ristoranti', 'レストラン', '레스토랑', 'Restaurantes', 'Рестораны', '餐厅', 'restaurant'),
 (22, 2, 'Cafés', 'Cafés', 'Cafeterías', 'Cafés', 'Caffè', 'カフェ', '카페', 'Cafés', 'Кафе', '咖啡馆', 'cafe'),
 (31, 3, 'Markets', 'Märkte', 'Mercados', 'Marchés', 'Mercati', '市場', '시장', 'Mercados', 'Рынки', '市场', 'market');

CREATE TABLE author (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, authorId, author, authorUrl, license);
INSERT INTO author (authorId, author, authorUrl, license) VALUES
 (1, 'Wikipedia contributors', 'https://www.wikipedia.org/', 'CC BY-SA 3.0'),
 (2, 'City photo archive', 'http://creativecommons.org/licenses/by-sa/3.0/', 'CC BY-SA 3.0');

CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, icon_url, name NOT NULL,
 latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description, favorite BOOL, map_name TEXT,
 map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country, city, address, gallery,
 gallery_author TEXT, author TEXT, updated BOOL, tel_ext TEXT, website, email, opening_hours, descriptionUrl TEXT,
 descriptionAuthor INTEGER, ratingPlus INTEGER, ratingMinus INTEGER, lang TEXT);
INSERT INTO markers (icon_url, name, latitude, longitude, description, favorite, map_name, map_id, recommended,
 user_point, server_id, country, city, address, gallery_author, author, updated, tel_ext, website, opening_hours,
 descriptionUrl, descriptionAuthor, ratingPlus, ratingMinus, lang) VALUES
 ('museum', 'City Museum', 52.5161, 13.4046, 'The history of the city from its first harbour to today.', 0, 'Museums', 11, 1, 0, 1001, 'Germany', 'Berlin', 'Church Street 4', '1', 'Wikipedia contributors', 0, '+49 30 1000001', 'https://www.wikipedia.org/', '10:00-18:00', 'https://www.wikipedia.org/', 1, 42, 3, 'en'),
 ('museum', 'Natural History Museum', 52.5181, 13.4122, 'Minerals, fossils and a whale skeleton.', 0, 'Museums', 11, 0, 0, 1002, 'Germany', 'Berlin', 'Garden Street 20', '2', 'City photo archive', 0, '+49 30 1000002', 'https://www.wikipedia.org/', '09:00-17:00', 'https://www.wikipedia.org/', 1, 17, 1, 'en'),
 ('monument', 'Harbour Monument', 52.5121, 13.4075, 'A bronze sailor looking over the old harbour.', 0, 'Monuments', 12, 1, 0, 1003, 'Germany', 'Berlin', 'Harbour Street 9', '1', 'Wikipedia contributors', 0, '', '', '', 'https://www.wikipedia.org/', 1, 25, 2, 'en'),
 ('monument', 'Old Town Church', 52.5159, 13.4061, 'The oldest church of the town, on Old Town Walk.', 0, 'Monuments', 12, 0, 0, 1004, 'Germany', 'Berlin', 'Old Town Walk 1', '2', 'City photo archive', 0, '', '', '08:00-20:00', 'https://www.wikipedia.org/', 2, 31, 0, 'en'),
 ('restaurant', 'Market Hall Restaurant', 52.5141, 13.4015, 'Regional dishes in the old market hall.', 0, 'Restaurants', 21, 1, 0, 1005, 'Germany', 'Berlin', 'Market Street 2', '1', 'Wikipedia contributors', 0, '+49 30 1000005', 'https://www.wikipedia.org/', '11:00-23:00', 'https://www.wikipedia.org/', 1, 12, 4, 'en'),
 ('cafe', 'Station Café', 52.5199, 13.4105, 'Coffee and cakes by the station.', 0, 'Cafés', 22, 0, 0, 1006, 'Germany', 'Berlin', 'Station Road 15', '2', 'City photo archive', 0, '', '', '07:00-19:00', 'https://www.wikipedia.org/', 2, 8, 1, 'en'),
 ('cafe', 'Garden Café', 52.5179, 13.4031, 'A quiet café with a garden.', 0, 'Cafés', 22, 0, 0, 1007, 'Germany', 'Berlin', 'Garden Street 5', '1', 'Wikipedia contributors', 0, '', '', '09:00-18:00', 'https://www.wikipedia.org/', 1, 5, 0, 'en'),
 ('market', 'Flea Market', 52.5139, 13.4140, 'Antiques and books every weekend.', 0, 'Markets', 31, 1, 0, 1008, 'Germany', 'Berlin', 'Market Street 30', '2', 'City photo archive', 0, '', '', 'Sa-Su 08:00-16:00', 'https://www.wikipedia.org/', 2, 19, 2, 'en');
