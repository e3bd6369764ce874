-- Phone book and call history tables that the app reads over jTDS (MS SQL Server, T-SQL).
-- Dates are DATETIME2: jTDS speaks TDS 7.1, so the server sends them as text, which is how
-- the app reads CallStart and CallEnd. Identifiers and LIKE are case-insensitive (CI collation).

CREATE TABLE TH_City (
	CityID INT IDENTITY(1,1) PRIMARY KEY,
	City NVARCHAR(100) NULL,
	AreaCodeID INT NULL
);

CREATE TABLE TH_Caller (
	CallerID INT IDENTITY(1,1) PRIMARY KEY,
	FirstName NVARCHAR(100) NULL,
	LastName NVARCHAR(100) NULL,
	CityID INT NULL,
	LastChange DATETIME2(0) NULL,
	FilterID INT NULL -- content filter
);

CREATE TABLE TH_PhoneNumber (
	PhoneNumberID INT IDENTITY(1,1) PRIMARY KEY,
	CallerID INT NULL,
	PhoneNumber NVARCHAR(50) NULL,
	PhoneTypeID INT NULL -- 1 unknown, 2 mobile, 3 office, 4 home
);

CREATE TABLE TH_History (
	HistoryID INT IDENTITY(1,1) PRIMARY KEY,
	CallerID INT NULL,
	EntryDateTime DATETIME2 NULL,
	Noted BIT NULL,
	StudioID INT NULL
);

CREATE TABLE TH_CallHistory (
	CallID INT IDENTITY(1,1) PRIMARY KEY,
	CallerID INT NULL,
	DisplayName NVARCHAR(100) NULL,
	PhoneNumber NVARCHAR(50) NULL,
	CallState INT NULL, -- bit 0x80: incoming call
	CallStart DATETIME2 NULL,
	CallEnd DATETIME2 NULL,
	SystemIndex INT NULL, -- the app lists the calls of the system index the login response gives
	CodecParameter NVARCHAR(100) NULL -- the app lists only calls where this is empty or NULL
);
