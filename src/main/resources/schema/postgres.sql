-- PostgreSQL schema for persistence/postgres/ProjectActivityNotifyDao: the two tables it reads and
-- writes (through dao.ProjectActivityNotifyDao), with the same columns as the MariaDB schema.
-- ids are generated on insert (updateAndReturnGeneratedKey); save writes ID back, so they are
-- BIGSERIAL rather than GENERATED ALWAYS.

CREATE TABLE project_activity (
  ID BIGSERIAL NOT NULL,
  PROJECT_ID INTEGER NOT NULL,
  TYPE INTEGER NOT NULL,
  CONTENT_JSON TEXT NULL,
  CREATED_USER_ID INTEGER NULL,
  CREATED TIMESTAMP NOT NULL,
  UPDATED_USER_ID INTEGER NULL,
  UPDATED TIMESTAMP NOT NULL,
  PRIMARY KEY (ID)
);

CREATE TABLE project_activity_notify (
  ID BIGSERIAL NOT NULL,
  PROJECT_ACTIVITY_ID BIGINT NOT NULL,
  USER_ID INTEGER NOT NULL,
  REASON INTEGER NULL,
  ALREADY_READ BOOLEAN NOT NULL,
  CREATED_USER_ID INTEGER NULL,
  CREATED TIMESTAMP NOT NULL,
  UPDATED_USER_ID INTEGER NULL,
  UPDATED TIMESTAMP NOT NULL,
  PRIMARY KEY (ID)
);

CREATE INDEX IX_USER_ID_CREATED ON project_activity_notify (USER_ID, CREATED);
