-- Seed data of the backend stand-in (stubs/backend/backend/BackendStandIn.java), which stands in for
-- the app's PHP backend. Run at start into an in-memory H2 database.
-- Users (u_mobile is "AA" + Model.encoding_phone(phone), u_name is Model.encoding_name(name)):
--   TESTUSER    name Tester, password 0000, balance 0,   token token-testuser, p_id P1 (FcmPhpActivity's push target)
--   9876543210  name Arun,   password 1234, balance 500, token token-arun,     p_id P2, selected firms 1 and 3
--   9123456780  name Meera,  password 5678, balance 100, token token-meera,    p_id P3
-- Firms (fm_km class: S < 10, M < 20, L < 50, XL < 100, XXL < 200, XXXL beyond); no gift gives "0".
CREATE TABLE user(u_mobile VARCHAR PRIMARY KEY, u_name VARCHAR, u_password VARCHAR, u_token VARCHAR,
  u_balance INT, u_p_id VARCHAR);
CREATE TABLE app_version(av_code VARCHAR);
CREATE TABLE firm(fm_id VARCHAR PRIMARY KEY, fm_name VARCHAR, fm_km INT, fm_logos VARCHAR, fm_bonus VARCHAR,
  fm_gift VARCHAR, fm_share VARCHAR);
CREATE TABLE firm_selection(fs_user VARCHAR, fs_firm VARCHAR, fs_p_id VARCHAR);
CREATE TABLE message_status(ms_user VARCHAR, ms_status VARCHAR, ms_message VARCHAR);

INSERT INTO user VALUES('TESTUSER', 'uevtfvter', '0000', 'token-testuser', 0, 'P1'),
  ('AAUSQOMKIGEa', 'brxasxn', '1234', 'token-arun', 500, 'P2'),
  ('AANGIKMOQSLa', 'nehmfhra', '5678', 'token-meera', 100, 'P3');
INSERT INTO app_version VALUES('AA');
INSERT INTO firm VALUES
  ('1', 'Green Mart', 4, 'http://media.example/logos/1.jpg', '50', 'Free bag', 'Green Mart, 4 km away: earn 50 bonus points and a free bag.'),
  ('2', 'City Bakery', 15, 'http://media.example/logos/2.jpg', '20', NULL, 'City Bakery, 15 km away: earn 20 bonus points.'),
  ('3', 'Sun Textiles', 35, 'http://media.example/logos/3.jpg', '10', NULL, 'Sun Textiles, 35 km away: earn 10 bonus points.'),
  ('4', 'Lake Pharmacy', 80, 'http://media.example/logos/4.jpg', '5', 'Water bottle', 'Lake Pharmacy, 80 km away: earn 5 bonus points and a water bottle.'),
  ('5', 'Hill Electronics', 150, 'http://media.example/logos/5.jpg', '100', NULL, 'Hill Electronics, 150 km away: earn 100 bonus points.'),
  ('6', 'Coast Furniture', 300, 'http://media.example/logos/6.jpg', '200', 'Cushion', 'Coast Furniture, 300 km away: earn 200 bonus points and a cushion.');
INSERT INTO firm_selection VALUES('AAUSQOMKIGEa', '1', 'P2'), ('AAUSQOMKIGEa', '3', 'P2');
