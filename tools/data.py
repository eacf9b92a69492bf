#!/usr/bin/env python3
"""Writes every data file under src/main/resources (run from anywhere: python3 tools/data.py).

Formats are those the readers read (big-endian DataInputStream; UTF = 2-byte length + UTF-8).
Layout: writer helpers; then one section per concern (tables, animations, maps, scene2, world),
each a set of plain lists/dicts; every job adds its content in its own marked block; main()
at the bottom writes everything. Output is deterministic.
"""
import hashlib, os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- writer helpers
def path(rel):
    p = os.path.join(RES, rel.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    return p

def write(rel, data):
    with open(path(rel), 'wb') as f:
        f.write(data)

def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

def b(*v): return struct.pack('>%db' % len(v), *v)      # signed bytes
def ub(*v): return struct.pack('>%dB' % len(v), *v)     # unsigned bytes
def h(*v): return struct.pack('>%dh' % len(v), *v)      # signed shorts
def i32(*v): return struct.pack('>%di' % len(v), *v)

def _chunk(t, data):
    c = struct.pack('>I', len(data)) + t + data
    return c + struct.pack('>I', zlib.crc32(t + data) & 0xffffffff)

def png_cells(rel, w, h_, colours):
    """PNG made of len(colours) flat cells of w x h_ side by side (one colour per cell)."""
    rows = []
    for _ in range(h_):
        rows.append(b'\x00' + b''.join(bytes(c) * w for c in colours))
    data = (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', w * len(colours), h_, 8, 6, 0, 0, 0))
            + _chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + _chunk(b'IEND', b''))
    write(rel, data)

def png(rel, w, h_, rgba=None):
    """Flat one-colour blank PNG (colour from the file name, as /tmp/p/png.py)."""
    if rgba is None:
        d = hashlib.md5(os.path.basename(rel).encode()).digest()
        rgba = (64 + d[0] % 128, 64 + d[1] % 128, 64 + d[2] % 128, 255)
    png_cells(rel, w, h_, [rgba])

def midi(rel):
    """Silent MIDI file."""
    track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x83, 0x00, 0xFF, 0x2F, 0x00])
    write(rel, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# ================================================================ tables
# == tables ==
# -- items, /scene/XExpre.sys: ITEMS[id] = (name, description, c0, price, c2, c3, c4, level)
#    c0 = category | flags << 8. category: 0-2 weapon of hero 0-2 (slot 0: c2 +min attack, c3 +max
#    attack), 3 armour (slot 0, same columns), 4 slot 1 (c2 +defence shown), 5 accessory (c2 both
#    attacks, c3 critical, c4 evasion), 6 accessory (c2 max HP, c3 max MP, c4 defence), 7 material,
#    8 consumable. flags: 0x08 medicine/stackable (battle list), low 2 bits effect 0 HP / 1 MP
#    (c2 = % of max, c3 = flat) / 2 both filled, 0x10 special (low bits 0 = escape), 0x20 revive,
#    0x40 party.
MED, SPECIAL, REVIVE, PARTY = 0x08, 0x10, 0x20, 0x40
def item(name, desc, cat, flags=0, price=10, c2=0, c3=0, c4=0, level=1):
    return (name, desc, cat | flags << 8, price, c2, c3, c4, level)

ITEM_COUNT = 80
ITEMS = {}
for _n in range(ITEM_COUNT):                       # unused ids: cheap plain rows, in no shop
    ITEMS[_n] = item('杂物', '没什么用的东西。', 8, 0, 1)
ITEMS.update({
    # equipment 0-9
    0: item('青锋剑', '段子羽的剑。攻击+8~12', 0, 0, 120, 8, 12),
    1: item('玉女剑', '张宇真的剑。攻击+6~10', 1, 0, 110, 6, 10),
    2: item('铁笛', '史青的兵器。攻击+7~11', 2, 0, 115, 7, 11),
    3: item('皮甲', '护身软甲。攻击+2~2', 3, 0, 80, 2, 2),
    4: item('布靴', '轻便的靴子。防御+5', 4, 0, 60, 5),
    5: item('玉佩', '攻击+3,暴击+2,回避+2', 5, 0, 150, 3, 2, 2),
    6: item('护身符', '生命+30,内力+20,防御+2', 6, 0, 150, 30, 20, 2),
    # medicine 10-19
    10: item('金创药', '恢复50点生命。', 8, MED, 20, 0, 50),
    11: item('回气丹', '恢复40点内力。', 8, MED | 1, 30, 0, 40),
    12: item('大还丹', '全体生命内力全满。', 8, MED | PARTY | 2, 200, 100, 0),
    13: item('行军散', '全体恢复30%生命。', 8, MED | PARTY, 120, 30, 0),
    14: item('续命丸', '救活倒下的同伴,恢复30%生命。', 8, MED | REVIVE, 150, 30, 0),
    15: item('遁地符', '战斗中逃跑。', 8, MED | SPECIAL, 50),
    # materials 20-29 (category 7, no flags: shop category 3)
    20: item('铁矿', '炼制兵器的材料。', 7, 0, 10),
    21: item('寒玉', '炼制饰品的材料。', 7, 0, 30),
    22: item('兽皮', '炼制护甲的材料。', 7, 0, 15),
    23: item('灵芝', '炼制丹药的材料。', 7, 0, 20),
    # smelt products 30-39
    30: item('精钢剑', '精炼的剑。攻击+15~20', 0, 0, 400, 15, 20, 0, 5),
    31: item('寒玉佩', '攻击+6,暴击+4,回避+4', 5, 0, 500, 6, 4, 4, 5),
    32: item('兽皮甲', '攻击+5~5', 3, 0, 300, 5, 5, 0, 3),
    # battle shop 65-72 (FightScene sells ids 65..72)
    65: item('小还丹', '恢复30点生命。', 8, MED, 10, 0, 30),
    66: item('金创药', '恢复50点生命。', 8, MED, 20, 0, 50),
    67: item('大金创药', '恢复50%生命。', 8, MED, 60, 50, 0),
    68: item('回气丹', '恢复40点内力。', 8, MED | 1, 30, 0, 40),
    69: item('大回气丹', '恢复50%内力。', 8, MED | 1, 80, 50, 0),
    70: item('行军散', '全体恢复30%生命。', 8, MED | PARTY, 120, 30, 0),
    71: item('续命丸', '救活倒下的同伴,恢复30%生命。', 8, MED | REVIVE, 150, 30, 0),
    72: item('遁地符', '战斗中逃跑。', 8, MED | SPECIAL, 50),
})

# -- skills, /scene/XSkill.sys ("SkillB"): rows (name, type, level, mp, power, v4, v5, v6).
#    Hero.skillTable bases: passives 0/10/20 (hero 0), 30/40/50 (hero 1), 60/70/80 (hero 2), levels
#    1-9 at base+level; actives 90,94..134 (4 per hero), levels 1-3 at base+level.
#    Name at the base row, per-level description at base+level. Passive skill 0: v3 max HP, v4 max
#    MP, v5 attack, v6 speed; skill 1: v3 magic attack; skill 2: v3 magic defence.
#    Active: type 8 = all enemies, else one; mp = cost; power = damage %.
PASSIVES = [('内功心法', 0), ('凌厉剑意', 1), ('金钟罩', 2),      # hero 0: skills 0,1,2
            ('玉女心经', 0), ('灵犀一点', 1), ('护体真气', 2),    # hero 1
            ('逍遥心法', 0), ('笛音', 1), ('铁布衫', 2)]          # hero 2
ACTIVES = [('剑气', 0), ('连环剑', 8), ('追魂剑', 0), ('天外飞仙', 8),      # hero 0: skills 3-6
           ('玉女剑法', 0), ('落英缤纷', 8), ('回风拂柳', 0), ('天女散花', 8),  # hero 1
           ('笛声', 0), ('魔音', 8), ('点穴', 0), ('天籁', 8)]                  # hero 2
SKILLS = []
for name, kind in PASSIVES:
    SKILLS.append((name, 0, 1, 0, 0, 0, 0, 0))
    for lv in range(1, 10):
        need = 1 + (lv - 1) * 5
        if kind == 0:
            SKILLS.append(('%s第%d层:生命+%d,内力+%d,攻击+%d' % (name, lv, 10 * lv, 5 * lv, 2 * lv), 0, need, 0, 10 * lv, 5 * lv, 2 * lv, lv))
        else:
            SKILLS.append(('%s第%d层:%s+%d' % (name, lv, '暴击' if kind == 1 else '回避', lv), 0, need, 0, lv, 0, 0, 0))
for n, (name, kind) in enumerate(ACTIVES):
    first = [1, 1, 5, 10][n % 4]
    SKILLS.append((name, kind, first, 0, 0, 0, 0, 0))
    for lv in range(1, 4):
        cost = (8 if kind == 0 else 15) + 4 * (lv - 1)
        SKILLS.append(('%s第%d层:%s,消耗内力%d' % (name, lv, '攻击全体敌人' if kind == 8 else '攻击一个敌人', cost),
                       kind, first + (lv - 1) * 5, cost, 120 + 30 * lv + (n % 4) * 20, 0, 0, 0))
assert len(SKILLS) == 138

# -- monsters, /scene/XBugbear.sys: BUGBEARS rows (hp, attack, defence, crit%, dodge%, single%,
#    unused, party%, exp, gold). Row = kind*4+variant-1 for kinds 0-8, 36+kind-9 above.
BUGBEAR_NAMES = ['山贼', '野狼', '毒蛇', '黑熊', '蝙蝠', '僵尸', '刺客', '妖狐', '巨蟒', '魔头']
BUGBEARS = []
for kind in range(10):
    for var in range(4):
        s = 1 + kind + var
        BUGBEARS.append((40 * s, 20 + 8 * s, 5 * s, 5, 5, 80, 0, 60, 10 * s, 8 * s))

# -- mission flags, /scene/XMission.sys ("MissionB"): MISSION[index] = start value.
#    0: always 0 (for unconditional triggers); 1: new-game opening done; 2-10 people and scripts;
#    11-20 cities 0-9 (0 locked, 1 open with "!", 2 open); 21-25 doors and world map; 26-30 battles;
#    31-35 game menu; 36-40 keys 1 and 3; 41-62 free; 63: always 5 (a trigger on it hides an NPC).
MISSION = [0] * 64
MISSION[63] = 5
MISSION[11] = 1          # city 0 open
MISSION[12] = 0          # city 1 locked

# -- quest log, /scene/XMissionList.sys: "title,description" (task index = list index)
MISSION_LIST = ['初入江湖,在小镇四处走走,熟悉环境。',
                '寻找同伴,与张宇真和史青结伴同行。',
                '前往下一座城,城门尚未开放。']

# -- smelting, /scene/XSmeltList.sys: 8 signed bytes per recipe (ItemMenu): product, then three
#    (material, count) pairs (count 0 = unused pair), then the product's quality (addItem's 2nd arg).
SMELT = [
    (30, 20, 3, 23, 1, 0, 0, 0),       # 3 铁矿 + 1 灵芝 -> 精钢剑
    (31, 21, 2, 20, 1, 0, 0, 0),       # 2 寒玉 + 1 铁矿 -> 寒玉佩
    (32, 22, 3, 20, 1, 0, 0, 0),       # 3 兽皮 + 1 铁矿 -> 兽皮甲
]

def write_tables():
    out = h(len(ITEMS))
    for n in range(len(ITEMS)):
        name, desc, *cols = ITEMS[n]
        out += utf(name) + utf(desc) + h(*cols[:6])
    write('/scene/XExpre.sys', out)
    out = utf('SkillB') + i32(len(SKILLS))
    for name, kind, lv, *vals in SKILLS:
        out += utf(name) + b(kind, lv) + h(*vals)
    write('/scene/XSkill.sys', out)
    out = h(len(BUGBEAR_NAMES), len(BUGBEARS)) + b''.join(utf(n) for n in BUGBEAR_NAMES)
    out += b''.join(h(*r) for r in BUGBEARS)
    write('/scene/XBugbear.sys', out)
    write('/scene/XMission.sys', utf('MissionB') + h(len(MISSION)) + b(*MISSION))
    write('/scene/XMissionList.sys', h(len(MISSION_LIST)) + b''.join(utf(s) for s in MISSION_LIST))
    write('/scene/XSmeltList.sys', b(len(SMELT)) + b''.join(b(*r) for r in SMELT))


# ================================================================ animations
# == animations ==
# (name, w, h, seqs[, anchor[, rgba]]): a w x h cell per frame, in a horizontal strip of all frames;
# seqs = frame count per sequence; each frame is one part, placed at (-w/2, -h) from the
# sprite's point (its feet) or at (-w/2, -h/2) with anchor 'c'. Path under /animationFile/.
ANIMATIONS = [
    ('hero01', 24, 32, [4, 4, 4, 4]),          # 0 up, 1 down, 2 left, 3 right
    ('hero02', 24, 32, [4, 4, 4, 4]),
    ('hero03', 24, 32, [4, 4, 4, 4]),
    ('npc01', 24, 32, [1, 1, 1, 1]),           # map 2 townsman
    ('paopao2', 20, 20, [2] * 8),              # speech/emote bubbles
    ('bugbear', 24, 24, [2, 2, 2, 2]),         # map monster
    ('exitArrow', 16, 16, [2] * 8),            # sequence = marker - 231
    ('rainy', 12, 6, [3, 3, 3]),               # rain splashes
    ('yun', 140, 60, [1], 'c', (255, 255, 255, 110)),  # cloud, translucent
    ('tanhao', 8, 16, [2]),                    # world-map "!"
]

def write_animation(name, w, h_, seqs, anchor='f', rgba=None):
    frames = sum(seqs)
    write('/animationFile/%sHead.x' % name, h(frames) + b''.join(h(k * w, 0, w, h_) for k in range(frames)))
    dy = -h_ if anchor == 'f' else -(h_ // 2)
    out = h(frames) + b''.join(h(1, k, -(w // 2), dy) + b(0, 0) for k in range(frames))
    out += h(len(seqs))
    k = 0
    for n in seqs:
        out += h(n, *range(k, k + n))
        k += n
    write('/animationFile/%s.x' % name, out)
    d = hashlib.md5(name.encode()).digest()
    base = rgba or (64 + d[0] % 128, 64 + d[1] % 128, 64 + d[2] % 128, 255)
    # one flat colour per sequence (so poses can be told apart), same colour for its frames
    cols = []
    for s, n in enumerate(seqs):
        c = tuple(min(255, v + 24 * s) for v in base[:3]) + (base[3],)
        cols += [c] * n
    png_cells('/animationFile/%s.png' % name, w, h_, cols)


# ================================================================ other art and sound
# (path, w, h) blank pictures; sounds are silent MIDI files.
PICTURES = [
    ('/intro/introBack.png', 240, 320),
    ('/intro/introText.png', 60, 240),
    ('/scene/press.png', 48, 13),              # 4 frames of 12x13
]
SOUNDS = ['/sound/2.mid', '/sound/4.mid', '/sound/5.mid']


# ================================================================ maps
# == maps ==
# MAPS[id] = dict(sheet='town.png', rows=[list of ints per row]): /scene/map<id>.bin is
# byte w, byte h, UTF sheet, h*w shorts (base tile << 8 | overlay). Tile sheet /scene/map<sheet>
# (16x16 tiles numbered from 1, row-major); /scene/<sheet name>Block.bin: byte count, count flag
# bytes (bit 1: base tile blocks, bit 2: overlay tile blocks).
# Overlay markers: 201 wall, 211-220 door = object n-211, 221-230 monster, 231-238 exit arrow.
TILESETS = {
    # sheet: [(rgba, flags)] for tiles 1.. ; tile 0 = empty
    'town.png': [((96, 160, 80, 255), 0),      # 1 grass
                 ((120, 120, 120, 255), 1),    # 2 wall
                 ((200, 170, 110, 255), 0),    # 3 road
                 ((60, 100, 200, 255), 1),     # 4 water
                 ((150, 90, 50, 255), 1)],     # 5 house
}
GRASS, WALL, ROAD, WATER, HOUSE = 1, 2, 3, 4, 5
def T(base, overlay=0): return base << 8 | overlay

def fill_rect(rows, c0, r0, c1, r1, v):
    for r in range(r0, r1 + 1):
        for c in range(c0, c1 + 1):
            rows[r][c] = v

def map2():
    """Map 2, the town a new game starts in: 40 x 30 tiles."""
    W, H = 40, 30
    rows = [[T(GRASS)] * W for _ in range(H)]
    fill = lambda c0, r0, c1, r1, v: fill_rect(rows, c0, r0, c1, r1, v)
    fill(0, 0, W - 1, 0, T(WALL)); fill(0, H - 1, W - 1, H - 1, T(WALL))
    fill(0, 0, 0, H - 1, T(WALL)); fill(W - 1, 0, W - 1, H - 1, T(WALL))
    fill(1, 15, W - 2, 15, T(ROAD))            # east-west road through the start
    fill(20, 1, 20, H - 2, T(ROAD))            # north-south road
    fill(14, 10, 26, 10, T(WALL))              # wall north of the start (col 14-26, row 10)
    fill(20, 10, 20, 10, T(WALL))
    fill(4, 3, 9, 6, T(HOUSE))                 # house, north-west
    fill(30, 20, 35, 24, T(WATER))             # pond, south-east
    return rows

MAPS = {2: dict(sheet='town.png', rows=map2())}

def write_maps():
    for sheet, tiles in TILESETS.items():
        png_cells('/scene/map' + sheet, 16, 16, [c for c, _ in tiles])
        write('/scene/%sBlock.bin' % sheet.split('.')[0], ub(len(tiles) + 1, 0, *[f for _, f in tiles]))
    for mid, m in MAPS.items():
        rows = m['rows']
        out = b(len(rows[0]), len(rows)) + utf(m['sheet'])
        out += b''.join(h(*[v - 65536 if v > 32767 else v for v in r]) for r in rows)
        write('/scene/map%d.bin' % mid, out)


# ================================================================ scene2
# == scene2 ==
# /scene/scene<id>.bin. SCENES[id] = dict with:
#  music (/sound/<music>.mid), title (save-slot title), encounters [(kind, variant, drop%)],
#  drops [item ids], entries [(viewCol, viewRow, heroCol, heroRow, facing, [(flag, value, key)])]
#  (1-based: GameState.entryPoint 1 = entries[0]; facing 0 up 1 down 2 left 3 right),
#  doors [(targetScene, targetEntry, [(flag, value, key)])] (object n = map overlay 211+n),
#  heroes [(facing, col, row, visible)] for heroes 1 and 2 (NPCB records 1-2),
#  npcs {record: (anim, facing, col, row, type, [(flag, value, key)])}: NPCB records from 3 on =
#  spriteBuffer index (exits[record-3], id 47+record); type 1 visible, 2 visible animated
#  not talkable, 3 visible animated (0 is drawn anyway); a record with a trigger on a flag whose
#  value is 5 is hidden and does not block. Unused records below the highest are such hidden
#  stand-ins (flag 63). Records: 3 new game, 4-11 people and scripts, 12-13 doors, 14-15 battles,
#  16-17 game menu, 18-19 keys 1 and 3.
#  dialogs {key: [script lines]} (DialogB; lines in the syntax ScriptSystem reads).
# The chaser count is the number of 221-230 markers in the scene's map.
SCENE2 = dict(music=2, title='小镇',
              encounters=[(0, 1, 30)], drops=[10],
              entries=[(20, 15, 20, 15, 1, [(1, 0, 60)])],   # 1: new game, opening (key 60)
              doors=[],
              heroes=[(1, 20, 15, 0), (1, 20, 15, 0)],
              npcs={3: ('npc01', 1, 24, 13, 1, [])},          # townsman north-east of the start
              dialogs={})
DIALOGS = SCENE2['dialogs']
NPCS = SCENE2['npcs']
DOORS = SCENE2['doors']

# -- new game --
DIALOGS[60] = ['-24#1', '-24#2', '-15#1,1']                # opening: both companions join

# -- people and scripts --
# People of the north town (NPC records 4-11, dialog keys 1-11, flags 2-4, item 40, task 3).
# Line syntax: as ScriptSystem reads it. Sprite ids: 0-2 heroes, record n = spriteBuffer n.
ITEMS[40] = item('村长信物', '村长给的木牌,守卫认得它。', 7, 0, 0)
ITEMS[41] = item('百草丹', '药铺秘制的丹药,以山中百种草药炼成,药性温和,恢复80点生命。相传当年华山派弟子下山行走江湖,人人随身带上几颗,危急时服下一颗便能转危为安。', 8, MED, 80, 0, 80)   # the shop's long description
MISSION_LIST.append('村长的嘱托,把村长的信物给西边的守卫看。')        # task 3
ANIMATIONS.append(('npc02', 16, 16, [2, 2, 2, 2, 4]))      # monkey: 4 facings, 4 = somersault
ANIMATIONS.append(('effect01', 32, 64, [4]))               # -22 lightning
PICTURES.append(('/scene/hua.png', 160, 120))               # -31 picture (portraits: battles)
PICTURES.append(('/gamemenu/menuBack.png', 16, 16, (60, 40, 30, 255)))  # shop background tile (ShopMenu, FightScene tile it 16 px)
TILESETS['town.png'].append(((230, 200, 60, 255), 1))     # 6 notice board (blocks)
ENTRY_BOARD = len(SCENE2['entries']) + 1                   # the guide's -13: key 10 on arrival
SCENE2['entries'].append((12, 9, 12, 9, 1, [(0, 0, 10)]))   # below the notice board
MAPS[2]['rows'][8][12] = T(6, 211 + len(DOORS))            # notice board: object, always key 11
DOORS.append((2, 1, [(0, 0, 11)]))
NPCS[4] = ('npc01', 1, 17, 13, 1, [(2, 0, 1), (2, 1, 2)])  # 村长: rewards once, then a hint
NPCS[5] = ('npc01', 1, 12, 12, 1, [(0, 0, 3)])             # 说书人: band, scrolling text, picture
NPCS[6] = ('npc01', 1, 8, 13, 1, [(4, 0, 4), (4, 1, 8)])   # 道士: weather, music, shake, effect
NPCS[7] = ('npc01', 1, 29, 12, 1, [(0, 0, 5)])             # 杂耍艺人: walking, camera, animations
NPCS[8] = ('npc02', 1, 30, 13, 1, [])                      # his monkey: no trigger, only blocks
NPCS[9] = ('npc01', 1, 11, 9, 1, [(0, 0, 6)])              # 商人: choice menu and the shop
NPCS[10] = ('npc01', 1, 3, 12, 1, [(3, 0, 7)])             # 守卫: leaves (flag 3 = 5) for the token
NPCS[11] = ('npc01', 1, 33, 12, 1, [(0, 0, 9)])            # 引路人: world map, house, title menu
DIALOGS[1] = ['0#4#0#村长：2|0,1,16776960#6,7,65280#少侠,你来得正好。近来山中不太平,这些东西你拿着防身,再替我跑一趟西边的守卫那里。他认得我的信物,见了自然放行。',
              '-2#0,40,1,0,0,0,', '-2#0,10,2,0,0,0,', '-2#0,-1,100,', '-2#0,-2,30,',
              '-2#0,-3,2,', '-2#0,-4,1,', '-2#0,-10,6,', '-30#3', '-15#2,1', '-27#1,4,2,',
              '1#0#0#段子羽：多谢村长!']
DIALOGS[2] = ['0#4#1#村长：把信物给西边的守卫看,他就会放行。']
DIALOGS[3] = ['0#5#0#说书人：客官请坐,且听我说一段。', '-4#0,-1,0,', '-3#8',
              '-9#0,16777215,话说当年华山派有一位少年剑客,名叫段子羽。他自幼苦练剑法,立志行侠仗义。这一日,他下山来到这座小镇……',
              '-4#-1,0,0,', '-1#', '0#5#1#说书人：这是他当年留下的一幅画。',
              '-31#hua,120,150', '-10#2|0,2,16711680#7,8,65280#段子羽:剑在人在,侠义长存',
              '-4#0,0,40,', '-16#3,0,6', '0#5#2#说书人：(醒木一拍)欲知后事如何,且听下回分解。', '-4#-1,0,0,']
DIALOGS[4] = ['0#6#0#道士：风雨欲来。小兄弟,让贫道露一手。', '3#2#1#史青：道长,我想跟您学几招。',
              '0#6#2#道士：好,你随我来。', '-25#2', '-6#1,2,', '-28#1', '-29#4', '-16#4,0,8',
              '-22#effect01,120,140,0,', '-3#25', '-28#2', '-3#30', '-28#0', '-29#2',
              '-24#2', '-2#2,-10,6,', '3#2#3#史青：多谢道长指点!', '-15#4,1']
DIALOGS[8] = ['0#6#1#道士：天有不测风云,人有旦夕祸福。']
DIALOGS[5] = ['0#7#0#杂耍艺人：看我的猴儿给大家耍一套!', '-5#1,8,30,13,1,', '-17#1,8,4,', '-18#1,8,3,',
              '-18#-1,7,', '-7#1,8,32,13,3,4,0,|8', '-7#1,8,32,11,1,4,0,', '-27#1,8,5,',
              '-7#1,8,32,13,2,4,0,', '-7#1,8,30,13,2,4,0,|8', '-12#1,8,', '-3#4',
              '-11#1,8,30,13,1,&1,7,', '-3#4', '-5#1,7,29,12,1,', '-19#1,7,',
              '-8#29,5,8', '-8#29,13,8', '-27#2,7,4,8,5,', '0#7#2#杂耍艺人：献丑了!']
DIALOGS[6] = ['0#9#0#商人：客官要点什么?', '-40#3#买东西,闲聊,离开,',
              '-34#1#2#0,', '-38#0', '0#9#1#商人：多谢惠顾,欢迎再来!',
              '-35#1#2#1,', '0#9#0#商人：最近山里不太平,出门多带些金创药。',
              '-36#', '0#9#0#商人：慢走。', '-37#']
DIALOGS[7] = ['0#10#0#守卫：站住!此路不通。',
              '-34#1#1#40,1,', '1#0#0#段子羽：这是村长的信物。', '0#10#3#守卫：原来是村长的客人,我这就去回话。',
              '-39#3', '-15#3,5',
              '-36#', '0#10#0#守卫：没有村长的信物,谁也不能过去。', '-37#']
DIALOGS[9] = ['0#11#0#引路人：我可以带你去大地图、告示牌前,或送你回标题画面。',
              '-40#4#去大地图,去告示牌,回标题画面,算了,',
              '-34#1#2#0,', '-33#0', '-35#1#2#1,', '-13#2,%d' % ENTRY_BOARD,
              '-35#1#2#2,', '-32#', '-36#', '0#11#0#引路人：那就下次吧。', '-37#']
DIALOGS[10] = ['-17#1,0,0,', '1#0#1#段子羽：到告示牌前了,看看写的什么。']     # turns to the board
DIALOGS[11] = ['0#0#0#告示：近日山中有野狼出没,行人小心。——村长']

# -- doors --
# door 0 at the east end of the road leads to the world map (scene 0); the entry added here
# (E2, beside it, facing west) is where map 1's east gate lands
MAPS[2]['rows'][15][39] = T(WALL, 211 + len(DOORS))
DOORS.append((0, 0, []))
SCENE2['entries'].append((33, 15, 37, 15, 2, []))
E2 = len(SCENE2['entries'])

# -- battles --
# battle art (FightScene.initBattle): backdrop, status panel (see-through over the HP/MP bars),
# HP/MP bar caps (2 rows of 10x11), portraits of heroes 0-2, command ring, its 6x2 labels of
# 28x28 and 6 icons of 26x26, monster HP bar (2 rows of 32x6), digits 0-9 of 10x14 (damage, MP,
# heal), "miss", critical digits of 23x33, status digits 0-9 and '/' of 6x7, game over
PICTURES += [('/fight/fight11.png', 240, 320), ('/fight/ui1.png', 240, 60, (40, 30, 20, 160)),
             ('/fight/ui10.png', 10, 22), ('/fight/person1.png', 80, 90),
             ('/fight/person2.png', 80, 90), ('/fight/person3.png', 80, 90),
             ('/fight/selectBack.png', 140, 120), ('/fight/selectText.png', 168, 56),
             ('/fight/selectIcon.png', 156, 26), ('/fight/bloodLine.png', 32, 12),
             ('/fight/fightHP.png', 100, 14), ('/fight/fightMP.png', 100, 14),
             ('/fight/fightHP+.png', 100, 14), ('/fight/dodge.png', 30, 14),
             ('/fight/baoji.png', 230, 33), ('/fight/number.png', 66, 7),
             ('/fight/gameOver.png', 160, 60)]
SOUNDS.append('/sound/9.mid')                              # battle music
# battle heroes hero100-102: 0 idle, 1 wind-up, 2 dash, 3 strike, 4 -, 5 hurt, 6 defend, 7 dodge,
# 8 weak, 9 down, 10 skill charge, 11 skill release, 12 use item; monsters fight/bugbear<kind>:
# 0 idle, 1 attack; point: cursor ring at the feet (0 hero, 1 enemy); shunyi: vanishing;
# skill/skill00 charge, skill01 hit spark, skill02 item aura; skill/skill0-11 the active skills
# (skill6 also the enemies' party attack), as many frames as reach their flash frame
ANIMATIONS += [('hero10%d' % n, 32, 48, [2, 2, 2, 3, 1, 2, 2, 2, 2, 1, 2, 2, 2]) for n in range(3)]
ANIMATIONS += [('fight/bugbear0', 40, 56, [2, 3]), ('fight/bugbear1', 40, 56, [2, 3]),
               ('point', 40, 10, [2, 2], 'c'), ('shunyi', 48, 48, [4], 'c'),
               ('skill/skill00', 48, 48, [4], 'c'), ('skill/skill01', 32, 32, [3], 'c'),
               ('skill/skill02', 48, 48, [4], 'c'), ('skill/revive', 48, 64, [4]),
               ('skill/useDurg', 48, 64, [4])]
ANIMATIONS += [('skill/skill%d' % n, 64, 64, [f], 'c') for n, f in enumerate([7, 6, 2, 2, 5, 4, 5, 7, 4, 11, 5, 4])]
# random battles: wolves too (kind 1 variant 1 = XBugbear row 4), in the south-west field a
# chasing monster (221: mode 0) and one patrolling east-west (226: mode 226-221 & 3 = 1)
SCENE2['encounters'].append((1, 1, 30))
MAPS[2]['rows'][21][17] = T(GRASS, 221)
MAPS[2]['rows'][24][8] = T(GRASS, 226)
# scripted battle: the swordsman (record 14) at (24,17) fights two bandits (kind 0 variant 2),
# a loss does not end the game (-26#999), then the script goes on: map music, flag 26 = 1
NPCS[14] = ('npc01', 2, 24, 17, 1, [(26, 0, 40), (26, 1, 41)])
DIALOGS[40] = ['0#14#0#武师：少侠,接我几招!', '-20#2,0,2,0,0,2,0,#1,10,#0#0', '-26#999,0', '-29#2',
               '0#14#0#武师：承让承让。', '-15#26,1']
DIALOGS[41] = ['0#14#0#武师：改日再来切磋吧。']

# -- starting bag --
# the old doctor at (16,17), south-west of the start, gives once (flag 31): a weapon for 段子羽,
# armour, boots, two accessories, potions, a party potion and a material; item 55 needs level 3
# (the equip level check). Then he only greets.
ITEMS[55] = item('重剑', '沉重的铁剑,需要3级。攻击+10~14', 3, 0, 100, 10, 14, 0, 3)
NPCS[16] = ('npc01', 1, 16, 17, 1, [(31, 0, 50), (31, 1, 51)])
DIALOGS[50] = ['0#16#0#老郎中：少侠初入江湖,这些东西拿去防身吧。',
               '-2#0,0,1,1,0,0,', '-2#0,3,1,0,0,0,', '-2#0,4,1,0,0,0,', '-2#0,5,1,2,0,0,',
               '-2#0,6,1,0,0,0,', '-2#0,55,1,0,0,0,', '-2#0,10,3,0,0,0,', '-2#0,11,2,0,0,0,',
               '-2#0,13,1,0,0,0,', '-2#0,20,2,0,0,0,', '-15#31,1']
DIALOGS[51] = ['0#16#0#老郎中：按F1打开菜单,可以装备、用药和存档。']

# -- smelting --
# the miner (record 18) at (12,17), west of the start, gives once (flag 36) the materials of the
# three recipes ('3' opens 炼化系统); then he only points at the '3' key.
NPCS[18] = ('npc01', 1, 12, 17, 1, [(36, 0, 55), (36, 1, 56)])
DIALOGS[55] = ['0#18#0#矿工：这些矿石皮料送给你,按3键可以炼化成装备。',
               '-2#0,20,5,0,0,0,', '-2#0,21,2,0,0,0,', '-2#0,22,3,0,0,0,', '-2#0,23,1,0,0,0,',
               '-15#36,1']
DIALOGS[56] = ['0#18#0#矿工：按3键打开炼化系统,材料够了就能炼。']

SCENES = {2: SCENE2}

def conds(cs):
    return b(len(cs)) + b''.join(b(*c) for c in cs)

def write_scene(sid, s):
    rows = MAPS[sid]['rows']
    chasers = sum(1 for r in rows for v in r if 221 <= (v & 0xff) <= 230)
    out = utf('SceneB')
    enc = '%d,' % len(s['encounters']) + ''.join('%d,%d,%d,' % e for e in s['encounters'])
    drops = '%d,' % len(s['drops']) + ''.join('%d,' % d for d in s['drops'])
    out += utf('ElementB') + b(s['music'], 0, chasers) + utf(enc) + utf(drops) + b(0) + utf(s['title'])
    out += utf('IInterfaceB') + b(len(s['entries']))
    for vc, vr, hc, hr, f, cs in s['entries']:
        out += b(vc, vr, hc, hr, f) + conds(cs)
    out += utf('OInterfaceB') + b(len(s['doors']))
    for sc, en, cs in s['doors']:
        out += b(sc, en) + conds(cs)
    last = max(s['npcs']) if s['npcs'] else 2
    out += utf('NPCB') + b(last + 1)
    out += utf('hero01') + b(1, 0, 0, 1) + conds([])
    for k, (f, c, r, v) in enumerate(s['heroes']):
        out += utf('hero0%d' % (k + 2)) + b(f, c, r, v) + conds([])
    for n in range(3, last + 1):
        anim, f, c, r, t, cs = s['npcs'].get(n, ('npc01', 1, 1, 1, 0, [(63, 5, 0)]))
        out += utf(anim) + b(f, c, r, t) + conds(cs)
    for key in sorted(s['dialogs']):
        lines = s['dialogs'][key]
        out += utf('DialogB') + b(key) + h(len(lines)) + b''.join(utf(l) for l in lines)
    out += utf('SceneE')
    write('/scene/scene%d.bin' % sid, out)


# ================================================================ world
# == world ==
# /scene/world0.bin: byte w, byte h, h rows of w bytes (1 = blocked), 16x16 px cells (w >= 15,
# h >= 20); /scene/worldMap.png 240x320; /scene/cityName.png 10 cells of 18x64.
WORLD = [[0] * 15 for _ in range(20)]
# -- mountains down the east edge (column 14, rows 6-19: x 224-239, y 96-319). Cities
#    (GameScreen.cityAreas, flags MISSION[11+city]): 0 at (165,165) 48x27 -> scene 1 entry 2,
#    open; 1 at (135,217) 72x80 -> scene 5, locked. The hero starts at a city's centre.
for _r in range(6, 20):
    WORLD[_r][14] = 1

def map1():
    """Map 1, city 0's town: 24 x 24 tiles; gates: south (12,23) world map, east (23,12) map 2."""
    W, H = 24, 24
    rows = [[T(GRASS)] * W for _ in range(H)]
    fill = lambda c0, r0, c1, r1, v: fill_rect(rows, c0, r0, c1, r1, v)
    fill(0, 0, W - 1, H - 1, T(WALL))
    fill(1, 1, W - 2, H - 2, T(GRASS))
    fill(12, 1, 12, H - 2, T(ROAD)); fill(1, 12, W - 2, 12, T(ROAD))
    fill(3, 3, 8, 6, T(HOUSE)); fill(16, 3, 20, 6, T(HOUSE)); fill(3, 16, 8, 19, T(HOUSE))
    rows[23][12] = T(WALL, 211)                # door 0: world map
    rows[12][23] = T(WALL, 212)                # door 1: map 2 at E2
    return rows

MAPS[1] = dict(sheet='town.png', rows=map1())
SCENES[1] = dict(music=2, title='城镇', encounters=[], drops=[],
                 entries=[(12, 12, 12, 12, 3, []),      # 1: the crossroads, facing east
                          (12, 18, 12, 21, 0, [])],     # 2: the south gate (from the world map)
                 doors=[(0, 0, []), (2, E2, [])],
                 heroes=[(0, 12, 21, 0), (0, 12, 21, 0)], npcs={}, dialogs={})

def write_world():
    write('/scene/world0.bin', b(len(WORLD[0]), len(WORLD)) + b''.join(b(*r) for r in WORLD))
    png('/scene/worldMap.png', 240, 320)
    png('/scene/cityName.png', 180, 64)


def main():
    write_tables()
    for a in ANIMATIONS:
        write_animation(*a)
    write_maps()
    for sid, s in SCENES.items():
        write_scene(sid, s)
    write_world()
    for p in PICTURES:
        png(*p)
    for s in SOUNDS:
        midi(s)

if __name__ == '__main__':
    main()
