-- Creates the MariaDB user and the base database that KittenDB connects to first.
-- The program creates httpkitten_projectmanager itself through this user.
-- Run as root: mysql -uroot < db/setup.sql
CREATE DATABASE IF NOT EXISTS httpkitten;
CREATE USER IF NOT EXISTS 'httpkitten'@'localhost' IDENTIFIED BY 'kitten';
CREATE USER IF NOT EXISTS 'httpkitten'@'127.0.0.1' IDENTIFIED BY 'kitten';
GRANT ALL PRIVILEGES ON `httpkitten%`.* TO 'httpkitten'@'localhost';
GRANT ALL PRIVILEGES ON `httpkitten%`.* TO 'httpkitten'@'127.0.0.1';
FLUSH PRIVILEGES;
