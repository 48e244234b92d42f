create table t_sec_user (
  fid bigint primary key,
  fnumber varchar(255),
  fname varchar(255)
);

create table t_perm_permitem (
  fid bigint primary key,
  fnumber varchar(255),
  fname varchar(255)
);

create table t_perm_userperm (
  fuserid bigint,
  fappid varchar(64),
  fentitynum varchar(100),
  fpermitemid varchar(64)
);

create table t_bas_appparameter (
  fappid varchar(64),
  forgid bigint,
  factbookid bigint,
  fkey varchar(100),
  fvalue varchar(2000)
);

create table t_meta_bizapp (
  fid bigint primary key,
  fnumber varchar(255),
  fname varchar(255),
  fbizcloud bigint
);

create table t_meta_bizcloud (
  fid bigint primary key,
  fnumber varchar(255),
  fname varchar(255)
);

create table t_meta_entityobject (
  fid varchar(100) primary key,
  fnumber varchar(255),
  fname varchar(255)
);

create table t_bd_country (
  fid bigint primary key,
  fnumber varchar(255),
  fname varchar(255)
);

create table t_msg_channel (
  fid bigint primary key,
  fnumber varchar(255),
  fname varchar(255)
);

create table t_msg_message (
  fid bigint primary key,
  fentitynumber varchar(100),
  fbizdataid bigint,
  ftitle varchar(255),
  fcontent varchar(2000),
  fsendername varchar(255),
  fnotifytype varchar(255),
  fuserids varchar(1000),
  fcreatetime datetime
);

create table t_meta_formdesign (
  fid bigint primary key,
  fnumber varchar(255),
  fmasterid varchar(255),
  ftype varchar(10),
  fisv varchar(255),
  fdata varchar(4000)
);

create table t_dc_account (
  faccountid varchar(64) primary key,
  faccountname varchar(255),
  ftenantid varchar(64),
  ftenantname varchar(255)
);
