-- Tables, seed rows and procedures of the CynoVan database (see README: setup).
-- Text compares ignore case, as under the SQL Server default collation.
SET IGNORECASE TRUE;

CREATE TABLE UIAccount (
  UIAccountID int IDENTITY PRIMARY KEY,
  UIParentAccountID int NULL REFERENCES UIAccount(UIAccountID),
  UIRootAccountID int,
  AccountName varchar(255),
  AccountDescription varchar(1000),
  isPublic bit NULL,
  LevelUnderRoot int DEFAULT 0,
  Active_Flag bit DEFAULT 1,
  Delete_Flag bit DEFAULT 0,
  status int DEFAULT 20
);

CREATE TABLE UIUserData (
  UIUserID uniqueidentifier DEFAULT NEWID() PRIMARY KEY,
  UIAccountID int REFERENCES UIAccount(UIAccountID),
  UserName varchar(100),
  LoginPassword varchar(100),
  TimeZoneOffsetInMin int DEFAULT 0,
  TimeZoneName varchar(64),
  DayLightSavingsTime bit DEFAULT 0,
  Email varchar(255),
  FirstName varchar(100),
  LastName varchar(100),
  EmbeddedReport bit DEFAULT 0,
  DailyReport bit DEFAULT 0,
  WeeklyReport bit DEFAULT 0
);

CREATE TABLE UIResourceClass (UIResourceClassID int PRIMARY KEY, UIResourceClassName varchar(100));

CREATE TABLE UIResource (
  UIResourceID int IDENTITY PRIMARY KEY,
  UIAccountID int REFERENCES UIAccount(UIAccountID),
  UIResourceClassID int REFERENCES UIResourceClass(UIResourceClassID),
  UIResourceName varchar(255),
  UIResourceDescription varchar(1000),
  PublicFlag int DEFAULT 0,
  IsResourceActive int DEFAULT 1,
  Status int DEFAULT 20
);

CREATE TABLE UIViewClass (
  UIViewClassID int PRIMARY KEY,
  UIViewClassName varchar(100),
  UIViewClassDescription varchar(1000),
  viewName varchar(255),
  viewType varchar(100),
  viewSubType varchar(100)
);

CREATE TABLE UIView (
  UIViewID int IDENTITY PRIMARY KEY,
  UIViewClassID int REFERENCES UIViewClass(UIViewClassID),
  UIResourceID int REFERENCES UIResource(UIResourceID),
  UIViewName varchar(255),
  UIViewDescription varchar(1000),
  ViewInstKey varchar(255),
  ViewInstLabel varchar(255),
  StatusCode int DEFAULT 20
);

CREATE TABLE UIDataSourceClass (
  UIDataSourceClassID int PRIMARY KEY,
  UIDataSourceClassName varchar(100),
  UIDataSourceClassDescription varchar(1000)
);

CREATE TABLE UIDataSource (
  UIDataSourceID int IDENTITY PRIMARY KEY,
  UIViewID int REFERENCES UIView(UIViewID),
  UIDataSourceClassID int REFERENCES UIDataSourceClass(UIDataSourceClassID)
);

CREATE TABLE UIDataSourceFields (
  UIDataSourceFieldID int IDENTITY PRIMARY KEY,
  UIDataSourceID int REFERENCES UIDataSource(UIDataSourceID),
  WarnLimitUpper int,
  CritLimitUpper int,
  StatusCode int DEFAULT 20,
  EscalationLevel int DEFAULT 0,
  StatusChangeTimeStamp datetime,
  ScheduledTime datetime,
  ObjectDownloadTimeInMS bigint,
  StatusMessage varchar(1000)
);

CREATE TABLE UIDataClass (
  UIDataClassID int PRIMARY KEY,
  UIDataClassName varchar(100),
  UIDataClassDescription varchar(1000),
  FullyQualifiedDataTableName varchar(255),
  DataColumnName varchar(128),
  TimeStampColumnName varchar(128),
  FKColumnName varchar(128)
);

CREATE TABLE TATransactionSet (
  UIResourceID int PRIMARY KEY REFERENCES UIResource(UIResourceID),
  TransactionName varchar(255),
  TransactionDescription varchar(1000),
  ScanFrequency int,
  JScriptLogic varchar(max),
  RetryCount int DEFAULT 2
);

CREATE TABLE TAStressTransactionSet (
  UIResourceID int PRIMARY KEY REFERENCES UIResource(UIResourceID),
  TransactionName varchar(255),
  TransactionDescription varchar(1000),
  ScanFrequency int,
  JScriptLogic varchar(max)
);

CREATE TABLE TAStep (
  UIResourceID int REFERENCES UIResource(UIResourceID),
  UIViewID int PRIMARY KEY REFERENCES UIView(UIViewID),
  StepNumber int,
  URL varchar(2048),
  SendData varchar(max),
  RequiredString varchar(1000)
);

CREATE TABLE TAStressStep (
  UIResourceID int REFERENCES UIResource(UIResourceID),
  UIViewID int PRIMARY KEY REFERENCES UIView(UIViewID),
  StepNumber int,
  URL varchar(2048),
  SendData varchar(max),
  RequiredString varchar(1000)
);

CREATE TABLE TAScans (
  UIViewID int,
  ObjectType int,
  AgentNumber int,
  SequenceNumber int,
  ObjectTimeStamp datetime,
  ObjectURL varchar(255),
  ObjectSizeInBytes int,
  ObjectStartMeasurement datetime,
  TimeToFirstByte int,
  ObjectDownloadTimeInMS bigint,
  RequestID int
);
CREATE INDEX TAScans_View ON TAScans(UIViewID, ObjectTimeStamp);

CREATE TABLE TAStressScans (
  UIViewID int,
  ObjectType int,
  AgentNumber int,
  SequenceNumber int,
  ObjectTimeStamp datetime,
  ObjectURL varchar(255),
  ObjectSizeInBytes int,
  ObjectStartMeasurement datetime,
  TimeToFirstByte int,
  ObjectDownloadTimeInMS bigint
);
CREATE INDEX TAStressScans_View ON TAStressScans(UIViewID, ObjectTimeStamp);

CREATE TABLE TransactionSummaryData (
  UIViewID int,
  AgentNumber int,
  URL varchar(255),
  ScheduleTime datetime,
  ActualTime datetime,
  TimeToFirstByte int,
  DownloadTime bigint,
  ObjectSizeInBytes bigint,
  RequestID int,
  IPAddress varchar(50)
);
CREATE INDEX TransactionSummaryData_View ON TransactionSummaryData(UIViewID, ScheduleTime);

CREATE TABLE SitePerformanceSummaryData (
  UIResourceID int,
  AgentNumber int,
  URL varchar(255),
  ScheduleTime datetime,
  ActualTime datetime,
  TimeToFirstByte int,
  DownloadTime bigint,
  ObjectSizeInBytes bigint
);

CREATE TABLE Agents (
  SitePerformanceAgentNumber int PRIMARY KEY,
  AgentName varchar(100),
  HostName varchar(100),
  AgentIPAddress varchar(50),
  AgentType int,
  Description varchar(255),
  Location varchar(255),
  Status int
);

CREATE TABLE AgentLog (
  SitePerformanceAgentNumber int,
  LogTimeStamp datetime,
  Message varchar(1000),
  SequenceNumber int,
  Status int,
  StatusDate datetime
);

CREATE TABLE UIAlertEscalation (
  UIEscalationRuleID uniqueidentifier DEFAULT NEWID() PRIMARY KEY,
  UIResourceID int,
  UIAccountID int,
  esc_cond int,
  event_status int,
  EscalationAddress varchar(255),
  notify_Type varchar(32),
  esc_desc varchar(100),
  last_mod datetime,
  ActionString varchar(1000)
);

CREATE TABLE UIEventManager (
  UIEventManagerID uniqueidentifier DEFAULT NEWID() PRIMARY KEY,
  UIUserID uniqueidentifier NULL,
  UIRootAccountID int,
  UIAccountID int,
  UIResourceID int,
  UIDataSourceFieldID int NULL,
  UIResourceName varchar(255),
  Severity int,
  Message varchar(max),
  EscalationAddress varchar(128),
  UIEscalationRuleID uniqueidentifier NULL,
  EventTime datetime,
  ScheduledTime datetime,
  EscalationType varchar(20) NOT NULL,
  Directory varchar(255) NOT NULL DEFAULT ''
);

CREATE TABLE ReportLog (
  UIUserID uniqueidentifier,
  CreationTimeStamp datetime,
  ReportTimeStamp datetime,
  Type varchar(10)
);

CREATE TABLE TAStressSchedulerLog (
  TAStressSchedulerLogID uniqueidentifier DEFAULT NEWID() PRIMARY KEY,
  UIResourceID int REFERENCES UIResource(UIResourceID),
  Scheduled datetime,
  StopTime datetime,
  Interval int,
  ConcurrentUsers int,
  TestComplete int DEFAULT 0,
  Dispatched bit DEFAULT 0
);

-- One row per dispatched run (normal or stressed); State is 'sent', 'retry' or 'done'.
CREATE TABLE CommandServerLog (
  RequestID int IDENTITY PRIMARY KEY,
  UIResourceID int,
  ScheduledTime datetime,
  RetriesLeft int,
  IPAddress varchar(50),
  Stressed bit DEFAULT 0,
  State varchar(10),
  Message varchar(255)
);
CREATE UNIQUE INDEX CommandServerLog_Slot ON CommandServerLog(UIResourceID, ScheduledTime, Stressed);

CREATE TABLE CommandServerConfig (
  ConfigID int PRIMARY KEY,
  Type varchar(50),
  SendToIndra varchar(255),
  ReceiveFromIndra varchar(255),
  CurrentSequenceID int,
  MaxSequenceID int,
  DatabaseURI varchar(255),
  DBUserName varchar(100),
  DBPassword varchar(100)
);

CREATE TABLE DMProfileItem (DMProfileItemID int PRIMARY KEY, Name varchar(255));
CREATE TABLE DMDataItem (
  DMDataItemID int PRIMARY KEY,
  UIDataSourceFieldID int,
  DMProfileItemID int,
  InstanceName varchar(255)
);
CREATE TABLE DMData01 (DMDataItemID int, TimeStamp datetime, Value float);

-- Seed rows
INSERT INTO UIAccount (UIParentAccountID, UIRootAccountID, AccountName, AccountDescription, isPublic, LevelUnderRoot)
  VALUES (NULL, 1, 'System', 'Top account', 1, 0);
INSERT INTO UIUserData (UIAccountID, UserName, LoginPassword, TimeZoneName) VALUES (1, 'admin', 'admin', 'UTC');
INSERT INTO UIResourceClass VALUES (1, 'Transaction Set'), (2, 'Stress Test Transaction Set'), (3, 'url');
INSERT INTO UIViewClass (UIViewClassID, UIViewClassName) VALUES
  (1, 'Transaction Report'), (2, 'Transaction Step'), (3, 'Stress Report'), (4, 'Stress Step');
INSERT INTO UIDataSourceClass VALUES (1, 'Transaction Step', 'Step of a transaction'), (2, 'Stress Step', 'Step of a stress test');

-- Stored procedures and function, run by the database as the project's Java (com.cynovan.util.db.procs)
CREATE ALIAS usp_get_nextcmd FOR "com.cynovan.util.db.procs.Scheduling.getNextCmd";
CREATE ALIAS usp_get_nextstressedtx FOR "com.cynovan.util.db.procs.Scheduling.getNextStressedTx";
CREATE ALIAS usp_reset_cmdserverlogentry FOR "com.cynovan.util.db.procs.Scheduling.resetCmdServerLogEntry";
CREATE ALIAS usp_delete_stressedcmdserverlogentry FOR "com.cynovan.util.db.procs.Scheduling.deleteStressedCmdServerLogEntry";
CREATE ALIAS usp_insert_transsummarydata FOR "com.cynovan.util.db.procs.Scheduling.insertTransSummaryData";
CREATE ALIAS usp_log_tafailure FOR "com.cynovan.util.db.procs.Scheduling.logTAFailure";
CREATE ALIAS usp_insert_tascans FOR "com.cynovan.util.db.procs.Scheduling.insertTAScans";
CREATE ALIAS usp_insert_tastressscans FOR "com.cynovan.util.db.procs.Scheduling.insertTAStressScans";
CREATE ALIAS usp_get_nextstress FOR "com.cynovan.util.db.procs.Scheduling.getNextStress";
CREATE ALIAS usp_TA1StressTestInsert FOR "com.cynovan.util.db.procs.Scheduling.stressTestInsert";
CREATE SCHEMA dbo;
CREATE ALIAS dbo.udf_get_available_stress_time FOR "com.cynovan.util.db.procs.Scheduling.getAvailableStressTime";
CREATE ALIAS usp_UICanStressResource FOR "com.cynovan.util.db.procs.Scheduling.canStressResource";
CREATE ALIAS usp_insert_uidatasourcestatus FOR "com.cynovan.util.db.procs.Status.insertUIDataSourceStatus";
CREATE ALIAS usp_evaluate_uidatasourcestatus FOR "com.cynovan.util.db.procs.Status.evaluateUIDataSourceStatus";
CREATE ALIAS usp_execute_transactionfullreport FOR "com.cynovan.util.db.procs.Reports.transactionFullReport";
CREATE ALIAS usp_execute_transactionfullreport_total FOR "com.cynovan.util.db.procs.Reports.transactionFullReportTotal";
CREATE ALIAS usp_execute_transactionsinglestep FOR "com.cynovan.util.db.procs.Reports.transactionSingleStep";
CREATE ALIAS usp_get_componentdata FOR "com.cynovan.util.db.procs.Reports.componentData";
CREATE ALIAS usp_get_componentdata_single_step FOR "com.cynovan.util.db.procs.Reports.componentDataSingleStep";
CREATE ALIAS usp_get_stress_componentdata FOR "com.cynovan.util.db.procs.Reports.stressComponentData";
CREATE ALIAS usp_get_stress_componentdata_single_step FOR "com.cynovan.util.db.procs.Reports.stressComponentDataSingleStep";
CREATE ALIAS usp_get_resources_with_missing_data FOR "com.cynovan.util.db.procs.Reports.resourcesWithMissingData";
CREATE ALIAS usp_TA1AddTransaction FOR "com.cynovan.util.db.procs.Console.addTransaction";
CREATE ALIAS usp_TA1AddTransactionStep FOR "com.cynovan.util.db.procs.Console.addTransactionStep";
CREATE ALIAS usp_TA1AddStressTest FOR "com.cynovan.util.db.procs.Console.addStressTest";
CREATE ALIAS usp_TA1AddStressTestStep FOR "com.cynovan.util.db.procs.Console.addStressTestStep";
CREATE ALIAS usp_TA1addDefaultRules FOR "com.cynovan.util.db.procs.Console.addDefaultRules";
CREATE ALIAS usp_UIgetAlertEscalationRules4Resource FOR "com.cynovan.util.db.procs.Console.getAlertEscalationRules";
CREATE ALIAS usp_UIAlertEscalationRuleDelete FOR "com.cynovan.util.db.procs.Console.deleteAlertEscalationRule";
CREATE ALIAS usp_UIAlertEscalationUpdate FOR "com.cynovan.util.db.procs.Console.updateAlertEscalation";
CREATE ALIAS usp_UIAlertEscalationInsert FOR "com.cynovan.util.db.procs.Console.insertAlertEscalation";
CREATE ALIAS usp_UIgetAccountDescendantsAndSelfOrderedSelect FOR "com.cynovan.util.db.procs.Console.getAccountDescendantsAndSelf";
CREATE ALIAS usp_select_public_resources FOR "com.cynovan.util.db.procs.Console.selectPublicResources";
CREATE ALIAS usp_getCommandServerConfigByType FOR "com.cynovan.util.db.procs.Console.getCommandServerConfigByType";
CREATE ALIAS usp_DMSaveUIDataClass FOR "com.cynovan.util.db.procs.Console.saveUIDataClass";
CREATE ALIAS usp_DMSaveUIDataSourceClass FOR "com.cynovan.util.db.procs.Console.saveUIDataSourceClass";
CREATE ALIAS usp_DMSaveUIViewClass FOR "com.cynovan.util.db.procs.Console.saveUIViewClass";
