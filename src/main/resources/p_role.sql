-- Roles of one game zone, database game_xy_<serverid>: what rechargeController reads.
CREATE TABLE IF NOT EXISTS p_role (
    roleid BIGINT PRIMARY KEY,
    account VARCHAR(64) NOT NULL,
    yr_playername VARCHAR(64) NOT NULL
);
