create table t_open_apiservice (fid bigint primary key, fnumber varchar(100), fname varchar(255), furlformat varchar(255));
create table t_open_apibodyentry (fentryid bigint, fid bigint, fseq int, fpid bigint, fparamname varchar(100), fobjpropname varchar(255));
create table t_open_thirdapp (fid bigint primary key, fnumber varchar(100), fname varchar(255), fenable varchar(10));
create table t_open_thirdapp_agencyuser (fpkid bigint, fid bigint, fbasedataid bigint);
create table t_open_thirdapp_api (fentryid bigint, fid bigint, fseq int, fapiservice bigint);
