-- The request queue of Mobile Clinic, in the database and for the user that clinicconfig.properties names
CREATE DATABASE IF NOT EXISTS mobileclinic;
CREATE USER IF NOT EXISTS 'clinic'@'localhost' IDENTIFIED BY 'clinic';
GRANT ALL PRIVILEGES ON mobileclinic.* TO 'clinic'@'localhost';
USE mobileclinic;
CREATE TABLE IF NOT EXISTS srrequesttable (
	srRequestId VARCHAR(64) NOT NULL PRIMARY KEY,
	srReqPath VARCHAR(1024) NOT NULL,
	fileName VARCHAR(255) NOT NULL,
	status VARCHAR(20) NOT NULL DEFAULT 'Started',
	created_date TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
);
