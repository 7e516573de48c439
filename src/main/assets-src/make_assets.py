#!/usr/bin/env python3
"""Makes the app's binary assets and placeholder drawables (python3 standard library only).
Run from src/main:  python3 assets-src/make_assets.py
  assets/testj.png           360x180 elevation coverage mask, pixel (lon+180, 89-lat) of each 1-degree
                             tile: white where the tile holds land (an elevation file exists), black at sea.
                             Needs Debian's gmt and gmt-gshhg-low (GSHHG low-resolution shorelines).
  assets/WorldLowRes.mbtiles MBTiles (metadata, tiles) for zooms 0-2: each 256 px tile one colour,
                             blended from sea blue to land green by the tile's land share.
  assets/NZnamedata.db       the "names" table PlaceNameActivity searches, a few New Zealand places.
  assets/tz.dat              time zone grid GpxTrack.timeZoneAt reads (MapFileUtils.getTimezoneNameAt): New
                             Zealand and the Chatham Islands; elsewhere no zone (the app then estimates the
                             offset from the longitude).
  res/drawable/*.png         solid-shape placeholder icons.
"""
import math, os, sqlite3, struct, subprocess, tempfile, zlib


def png(w, h, pixel):
    """PNG bytes, 8-bit RGBA; pixel(x, y) gives (r, g, b, a)."""
    raw = b''.join(b'\0' + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def land_mask():
    """1800 rows (north first) of 3600 0.1-degree cells, 1 = land."""
    with tempfile.TemporaryDirectory() as d:
        grid = os.path.join(d, 'land.nc')
        subprocess.run(['gmt', 'grdlandmask', '-R-180/180/-90/90', '-I0.1', '-r', '-Dl', '-N0/1', '-G' + grid], check=True)
        data = subprocess.run(['gmt', 'grd2xyz', grid, '-ZTLc'], check=True, stdout=subprocess.PIPE).stdout
    return [data[r * 3600:(r + 1) * 3600] for r in range(1800)]


def coverage_png(mask):
    land = [[any(mask[r * 10 + i][c * 10 + j] for i in range(10) for j in range(10)) for c in range(360)] for r in range(180)]
    return png(360, 180, lambda x, y: (255, 255, 255, 255) if land[y][x] else (0, 0, 0, 255))


def tile_lat(y, z):
    return math.degrees(math.atan(math.sinh(math.pi * (1 - 2 * y / (1 << z)))))


def world_mbtiles(path, mask):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript('''CREATE TABLE android_metadata (locale TEXT);
        INSERT INTO android_metadata VALUES ('en_US');
        CREATE TABLE metadata (name TEXT, value TEXT);
        CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB);
        CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row);''')
    db.executemany('INSERT INTO metadata VALUES (?, ?)', [
        ('name', 'World low resolution'), ('type', 'baselayer'), ('version', '1'), ('format', 'png'),
        ('description', 'World, low resolution (land and sea shading)'), ('bounds', '-180,-85.0511,180,85.0511'),
        ('minzoom', '0'), ('maxzoom', '2'), ('attribution', 'Shorelines: GSHHG')])
    sea, land = (160, 200, 240), (170, 215, 150)
    for z in range(3):
        n = 1 << z
        for ty in range(n):
            r0 = max(0, int((90 - tile_lat(ty, z)) * 10))
            r1 = min(1800, int((90 - tile_lat(ty + 1, z)) * 10))
            for tx in range(n):
                c0, c1 = tx * 3600 // n, (tx + 1) * 3600 // n
                share = sum(sum(mask[r][c0:c1]) for r in range(r0, r1)) / ((r1 - r0) * (c1 - c0))
                col = tuple(int(s + (l - s) * share) for s, l in zip(sea, land)) + (255,)
                # MBTiles rows count from the bottom (TMS).
                db.execute('INSERT INTO tiles VALUES (?, ?, ?, ?)', (z, tx, n - 1 - ty, png(256, 256, lambda x, y: col)))
    db.commit()
    db.close()


# name, type, district, latitude, longitude
PLACES = [
    ('Auckland', 'City', 'Auckland', -36.8485, 174.7633),
    ('Wellington', 'City', 'Wellington', -41.2865, 174.7762),
    ('Christchurch', 'City', 'Canterbury', -43.5321, 172.6362),
    ('Hamilton', 'City', 'Waikato', -37.7870, 175.2793),
    ('Tauranga', 'City', 'Bay of Plenty', -37.6878, 176.1651),
    ('Dunedin', 'City', 'Otago', -45.8788, 170.5028),
    ('Palmerston North', 'City', 'Manawatū-Whanganui', -40.3523, 175.6082),
    ('Napier', 'City', "Hawke's Bay", -39.4928, 176.9120),
    ('Nelson', 'City', 'Nelson', -41.2706, 173.2840),
    ('New Plymouth', 'City', 'Taranaki', -39.0556, 174.0752),
    ('Whangārei', 'City', 'Northland', -35.7251, 174.3237),
    ('Invercargill', 'City', 'Southland', -46.4132, 168.3538),
    ('Rotorua', 'Town', 'Bay of Plenty', -38.1368, 176.2497),
    ('Taupō', 'Town', 'Waikato', -38.6857, 176.0702),
    ('Gisborne', 'Town', 'Gisborne', -38.6623, 178.0176),
    ('Whanganui', 'Town', 'Manawatū-Whanganui', -39.9301, 175.0479),
    ('Blenheim', 'Town', 'Marlborough', -41.5138, 173.9533),
    ('Greymouth', 'Town', 'West Coast', -42.4499, 171.2077),
    ('Kaikōura', 'Town', 'Canterbury', -42.4008, 173.6814),
    ('Queenstown', 'Town', 'Otago', -45.0312, 168.6626),
    ('Aoraki / Mount Cook', 'Mountain', 'Canterbury', -43.5950, 170.1418),
    ('Mount Ruapehu', 'Mountain', 'Manawatū-Whanganui', -39.2817, 175.5685),
    ('Taranaki Maunga', 'Mountain', 'Taranaki', -39.2964, 174.0634),
    ('Lake Taupō', 'Lake', 'Waikato', -38.8000, 175.9000),
    ('Milford Sound / Piopiotahi', 'Fiord', 'Southland', -44.6414, 167.8974),
]


def lookup(name):
    """As PlaceNameActivity normalises a search: NFD, lower case, combining accents dropped."""
    import unicodedata
    return ''.join(ch for ch in unicodedata.normalize('NFD', name).lower() if not 0x300 <= ord(ch) <= 0x36f)


def name_db(path):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript('''CREATE TABLE android_metadata (locale TEXT);
        INSERT INTO android_metadata VALUES ('en_US');
        CREATE TABLE names (name TEXT, type TEXT, district TEXT, latitude TEXT, longitude TEXT, source TEXT, lookup TEXT);''')
    db.executemany('INSERT INTO names VALUES (?, ?, ?, ?, ?, ?, ?)',
                   [(n, t, d, '%.4f' % lat, '%.4f' % lon, 'AMap sample places', lookup(n)) for n, t, d, lat, lon in PLACES])
    db.commit()
    db.close()


# zone name, (north, south, west, east) box in degrees
ZONES = [('Pacific/Auckland', (-34.0, -47.5, 166.0, 178.75)), ('Pacific/Chatham', (-43.5, -44.5, -177.0, -176.0))]


def tz_dat():
    """uint24 offset of the name table, 680 uint24 row offsets (0.25-degree rows from 85N), rows of
    uint16 runs (7-bit column count, 9-bit name index) summing to 1440 columns, then the name table:
    uint24 offsets of length-prefixed names. Name 0 is "" (no zone known)."""
    names = [''] + [z for z, _ in ZONES]
    rows = []
    for y in range(680):
        lat = 85 - (y + 0.5) / 4
        cells = []
        for x in range(1440):
            lon = (x + 0.5) / 4 - 180
            cells.append(next((i + 1 for i, (_, (n, s, w, e)) in enumerate(ZONES) if s <= lat <= n and w <= lon <= e), 0))
        runs, x = b'', 0
        while x < 1440:
            n = 1
            while x + n < 1440 and n < 127 and cells[x + n] == cells[x]:
                n += 1
            runs += struct.pack('>H', n << 9 | cells[x])
            x += n
        rows.append(runs)
    u24 = lambda v: struct.pack('>I', v)[1:]
    pos, offsets = 3 + 3 * 680, b''
    for r in rows:
        offsets += u24(pos)
        pos += len(r)
    table, pos = b'', pos + 3 * len(names)
    blobs = b''
    for n in names:
        table += u24(pos)
        blobs += bytes([len(n)]) + n.encode()
        pos += 1 + len(n)
    start = 3 + 3 * 680 + sum(len(r) for r in rows)
    return u24(start) + offsets + b''.join(rows) + table + blobs


def shape(kind, rgb, size=24):
    """A solid placeholder: 'rect', 'circle', 'triangle' (pointing down) or 'bar'."""
    def inside(x, y):
        cx, cy = x + 0.5 - size / 2, y + 0.5 - size / 2
        if kind == 'circle':
            return cx * cx + cy * cy <= (size / 2 - 1) ** 2
        if kind == 'triangle':
            return y >= size / 4 and y < size * 3 / 4 and abs(cx) <= (size * 3 / 4 - y) * 0.9
        if kind == 'bar':
            return abs(cy) <= size / 6 and abs(cx) <= size / 2 - 1
        return True
    return png(size, size, lambda x, y: rgb + (255,) if inside(x, y) else (0, 0, 0, 0))


DRAWABLES = {
    'breadcrumb_background': ('rect', (210, 225, 245)),  # behind black crumb text
    'highlight_icon': ('circle', (220, 0, 0)),           # file marked as new/highlighted
    'gpx_icon': ('rect', (120, 60, 200)),                 # track and waypoints
    'elevation_icon': ('bar', (0, 120, 220)),             # track only
    'map_icon': ('triangle', (230, 120, 0)),              # waypoints only
    'f': ('triangle', (80, 80, 80)),                      # spinner arrow
    'notification_icon': ('rect', (0, 140, 60)),          # copy service notification
}

if __name__ == '__main__':
    os.makedirs('assets', exist_ok=True)
    for name, (kind, rgb) in DRAWABLES.items():
        open('res/drawable/%s.png' % name, 'wb').write(shape(kind, rgb))
    name_db('assets/NZnamedata.db')
    open('assets/tz.dat', 'wb').write(tz_dat())
    mask = land_mask()
    open('assets/testj.png', 'wb').write(coverage_png(mask))
    world_mbtiles('assets/WorldLowRes.mbtiles', mask)
