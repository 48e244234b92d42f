create table t_sec_user (fid bigint primary key, fnumber varchar(50), fname varchar(100), fusername varchar(50));
