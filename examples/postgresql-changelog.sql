--liquibase formatted sql

--changeset demo:1
create table demo (id int primary key);
