CREATE TABLE IF NOT EXISTS users (User_ID VARCHAR(10), password VARCHAR(64), user_group VARCHAR(64), first_name VARCHAR(64), last_name VARCHAR(64), phone_number VARCHAR(64), email VARCHAR(64), address VARCHAR(255), PRIMARY KEY (User_ID));
CREATE TABLE IF NOT EXISTS patients (User_ID VARCHAR(10));
CREATE TABLE IF NOT EXISTS appointments (User_ID VARCHAR(10));
