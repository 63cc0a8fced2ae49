--liquibase formatted sql

--changeset t:1
INSERT INTO "items" VALUE {'id': 'a'};
INSERT INTO "items" VALUE {'id': 'b'};

--changeset t:2
INSERT INTO "items" VALUE {'id': 'c'};
INSERT INTO "items" VALUE {'id': 'a'};
