CREATE TABLE IF NOT EXISTS providers (
    id INTEGER PRIMARY KEY,
    name TEXT NOT NULL,
    format TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS channels (
    id INTEGER PRIMARY KEY,
    name TEXT NOT NULL,
    url TEXT NOT NULL,
    lang TEXT NOT NULL DEFAULT 'ru',
    v_index INTEGER,
    provider INTEGER NOT NULL REFERENCES providers (id)
);
CREATE TABLE IF NOT EXISTS keys (
    channel INTEGER NOT NULL REFERENCES channels (id),
    key TEXT NOT NULL
);
