-- Initial rows of a new product database; run only when the database is created or overwritten.
INSERT INTO EdgeHost (rhostname) VALUES ('localhost')
GO
INSERT INTO EdgeJobHistory (hostid, status) VALUES (1, 0)
GO
