#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources; every value is stated here.

    python3 tools/make_resources.py

app/game/D0 .. D4  the data the game reads (numbers little-endian), see the readers in GameView
app/game/M0.mid    sound 0, the title music: a silent placeholder
AR2/BS<n>.png      the sprite bank images: blank (transparent) placeholders, the art is missing
"""
import math
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
DATA = os.path.join(ROOT, 'app', 'game')
ART = os.path.join(ROOT, 'AR2')


def ints(values):
    return b''.join(struct.pack('<i', v) for v in values)


def shorts(values):
    return b''.join(struct.pack('<h', v) for v in values)


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- D0: flag word of each screen
LOGO, NO_TILES, FULL_HEIGHT = 1, 4, 0x200
SCREEN_FLAGS = [0] * 28
SCREEN_FLAGS[1] = NO_TILES | FULL_HEIGHT      # splash: white page over the whole screen
for screen in (3, 4, 5, 6):                   # main menu, play modes, options, info
    SCREEN_FLAGS[screen] = LOGO
SCREEN_FLAGS[14] = NO_TILES                   # ending: its own background colour

# ---------------------------------------------------------------- D1: font, cut from sprite 0 of bank 0
# glyph number: 0 space, 5 '.', 6-15 digits, 16-41 letters; 1-4 are text controls, never drawn
GLYPH_HEIGHT = 8
GLYPH_WIDTHS = [2, 0, 0, 0, 0, 2] + [5] * 10 + [5] * 26
for letter, width in (('I', 3), ('M', 7), ('W', 7)):
    GLYPH_WIDTHS[16 + ord(letter) - ord('A')] = width
glyphs = b''
sheet_width = 0
for width in GLYPH_WIDTHS:                    # source x, source y, width, height, y shift
    glyphs += bytes([sheet_width, 0, width, GLYPH_HEIGHT if width else 0, 0])
    sheet_width += width
D1 = shorts([len(glyphs)]) + b'\0\0' + glyphs

# ---------------------------------------------------------------- D2: texts of five languages and the menus
# Text markup: ' ' ends a word, '_' is a hard space, '|' ends a page, '{n}' inserts textArgs[n].
LANGUAGES = ['ENGLISH', 'FRENCH', 'GERMAN', 'SPANISH', 'ITALIAN']   # the flags drawStageImage paints
LAYER0 = [  # 0 race soft key, 1 title soft key, 2 unused, 3 select, 4 back, 5 yes, 6 no
    ['PAUSE', 'START', '', 'SELECT', 'BACK', 'YES', 'NO'],
    ['PAUSE', 'JOUER', '', 'CHOISIR', 'RETOUR', 'OUI', 'NON'],
    ['PAUSE', 'START', '', 'WAHLEN', 'ZURUCK', 'JA', 'NEIN'],
    ['PAUSA', 'JUGAR', '', 'ELEGIR', 'ATRAS', 'SI', 'NO'],
    ['PAUSA', 'GIOCA', '', 'SCEGLI', 'INDIETRO', 'SI', 'NO'],
]
KEY_LETTERS = ['0', '1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
WORLDS = ['STORM VALLEY', 'SUN RIDGE', 'SNOW PEAK', 'DUST CANYON']
CHARACTERS = ['KAI', 'MIA']
LAYER1 = {  # index: the five languages
    0: ['PLAY', 'JOUER', 'SPIELEN', 'JUGAR', 'GIOCA'],
    1: ['OPTIONS', 'OPTIONS', 'OPTIONEN', 'OPCIONES', 'OPZIONI'],
    2: ['INFO', 'INFO', 'INFO', 'INFO', 'INFO'],
    3: ['EXIT', 'QUITTER', 'BEENDEN', 'SALIR', 'ESCI'],
    4: ['MORE GAMES', 'PLUS DE JEUX', 'MEHR SPIELE', 'MAS JUEGOS', 'ALTRI GIOCHI'],
    5: ['SINGLE RACE', 'COURSE SIMPLE', 'EINZELRENNEN', 'CARRERA SIMPLE', 'GARA SINGOLA'],
    6: ['CAREER', 'CARRIERE', 'KARRIERE', 'TORNEO', 'CARRIERA'],
    7: ['ABCDEFGHIJKLMNOPQRSTUVWXYZ'] * 5,                       # name entry letter set
    18: ['RECORDS', 'RECORDS', 'REKORDE', 'RECORDS', 'RECORD'],
    19: ['HOW TO PLAY', 'COMMENT JOUER', 'ANLEITUNG', 'COMO JUGAR', 'COME GIOCARE'],
    20: ['CONTROLS', 'COMMANDES', 'STEUERUNG', 'CONTROLES', 'COMANDI'],
    21: ['LEFT AND RIGHT STEER. UP DRIVES AND DOWN BRAKES. FIRE TURNS THE BOOST ON OR OFF. '
         'THE RIGHT KEY PAUSES.',
         'GAUCHE ET DROITE POUR TOURNER. HAUT ACCELERE ET BAS FREINE. FEU ACTIVE LE TURBO. '
         'LA TOUCHE DROITE MET EN PAUSE.',
         'LINKS UND RECHTS LENKEN. OBEN GIBT GAS UND UNTEN BREMST. FEUER SCHALTET DEN TURBO. '
         'DIE RECHTE TASTE PAUSIERT.',
         'IZQUIERDA Y DERECHA GIRAN. ARRIBA ACELERA Y ABAJO FRENA. FUEGO ACTIVA EL TURBO. '
         'LA TECLA DERECHA PAUSA.',
         'SINISTRA E DESTRA STERZANO. SU ACCELERA E GIU FRENA. FUOCO ATTIVA IL TURBO. '
         'IL TASTO DESTRO METTE IN PAUSA.'],
    22: ['ABOUT', 'A PROPOS', 'UBER', 'ACERCA DE', 'CREDITI'],
    27: ['BONUS LEVEL', 'NIVEAU BONUS', 'BONUSLEVEL', 'NIVEL EXTRA', 'LIVELLO BONUS'],
    28: ['1._{1}'] * 5,                                          # record table rows
    29: ['2._{2}'] * 5,
    30: ['3._{3}'] * 5,
    35: [CHARACTERS[0]] * 5,
    36: [CHARACTERS[1]] * 5,
    37: ['CONTINUE', 'CONTINUER', 'WEITER', 'CONTINUAR', 'CONTINUA'],
    38: ['NEW CAREER', 'NOUVELLE CARRIERE', 'NEUE KARRIERE', 'NUEVO TORNEO', 'NUOVA CARRIERA'],
    39: ['RACE DOWN THE TRACK BEFORE THE TIME RUNS OUT. CHECKPOINTS GIVE EXTRA TIME.|'
         'RAMPS MAKE YOU JUMP. ROCKS PUSH YOU ASIDE. MUD SLOWS YOU DOWN.',
         'DESCENDS LA PISTE AVANT LA FIN DU TEMPS. LES CONTROLES DONNENT DU TEMPS.|'
         'LES TREMPLINS FONT SAUTER. LES ROCHERS POUSSENT. LA BOUE RALENTIT.',
         'FAHRE DIE PISTE HINAB BEVOR DIE ZEIT ABLAUFT. KONTROLLEN GEBEN ZEIT.|'
         'RAMPEN LASSEN DICH SPRINGEN. FELSEN STOSSEN DICH. SCHLAMM BREMST.',
         'BAJA LA PISTA ANTES DE QUE ACABE EL TIEMPO. LOS CONTROLES DAN TIEMPO.|'
         'LAS RAMPAS TE HACEN SALTAR. LAS ROCAS EMPUJAN. EL BARRO FRENA.',
         'SCENDI LA PISTA PRIMA CHE FINISCA IL TEMPO. I CONTROLLI DANNO TEMPO.|'
         'I TRAMPOLINI FANNO SALTARE. LE ROCCE SPINGONO. IL FANGO RALLENTA.'],
    40: ['WORLD COMPLETE. THE NEXT WORLD IS OPEN.', 'MONDE TERMINE. LE MONDE SUIVANT EST OUVERT.',
         'WELT GESCHAFFT. DIE NACHSTE WELT IST OFFEN.', 'MUNDO SUPERADO. EL SIGUIENTE ESTA ABIERTO.',
         'MONDO COMPLETATO. IL PROSSIMO E APERTO.'],
    41: ['WELL DONE. YOU HAVE WON THE CAREER.', 'BRAVO. TU AS GAGNE LA CARRIERE.',
         'GUT GEMACHT. DU HAST DIE KARRIERE GEWONNEN.', 'BIEN HECHO. HAS GANADO EL TORNEO.',
         'BRAVO. HAI VINTO LA CARRIERA.'],
    42: ['LANGUAGE', 'LANGUE', 'SPRACHE', 'IDIOMA', 'LINGUA'],
    43: ['ENTER YOUR NAME', 'ENTRE TON NOM', 'GIB DEINEN NAMEN EIN', 'ESCRIBE TU NOMBRE',
         'INSERISCI IL NOME'],
    44: ['EVERY LEVEL IS NOW OPEN.', 'TOUS LES NIVEAUX SONT OUVERTS.', 'ALLE LEVEL SIND JETZT OFFEN.',
         'TODOS LOS NIVELES ESTAN ABIERTOS.', 'TUTTI I LIVELLI SONO APERTI.'],
    45: ['SOUND', 'SON', 'TON', 'SONIDO', 'SUONO'],
    46: ['START A NEW CAREER. THE OLD ONE IS LOST.', 'NOUVELLE CARRIERE. L ANCIENNE EST PERDUE.',
         'NEUE KARRIERE. DIE ALTE GEHT VERLOREN.', 'NUEVO TORNEO. EL ANTERIOR SE PIERDE.',
         'NUOVA CARRIERA. LA VECCHIA SI PERDE.'],
    47: ['VERSION {0}', 'VERSION {0}', 'VERSION {0}', 'VERSION {0}', 'VERSIONE {0}'],
    48: ['RESUME', 'REPRENDRE', 'FORTSETZEN', 'SEGUIR', 'RIPRENDI'],
    49: ['RESTART', 'RECOMMENCER', 'NEUSTART', 'REINICIAR', 'RICOMINCIA'],
    50: ['QUIT TO MENU', 'MENU', 'ZUM MENU', 'AL MENU', 'AL MENU'],
    51: ['SOUND ON', 'SON ACTIVE', 'TON AN', 'SONIDO ACTIVO', 'SUONO ATTIVO'],
    53: ['TIME IS UP.', 'TEMPS ECOULE.', 'DIE ZEIT IST UM.', 'SE ACABO EL TIEMPO.', 'TEMPO SCADUTO.'],
    55: ['NEW WORLD RECORD.', 'NOUVEAU RECORD DU MONDE.', 'NEUER WELTREKORD.', 'NUEVO RECORD DEL MUNDO.',
         'NUOVO RECORD DEL MONDO.'],
    56: ['QUIT THE RACE.', 'QUITTER LA COURSE.', 'RENNEN VERLASSEN.', 'DEJAR LA CARRERA.',
         'LASCIARE LA GARA.'],
    57: ['EXIT THE GAME.', 'QUITTER LE JEU.', 'SPIEL BEENDEN.', 'SALIR DEL JUEGO.', 'USCIRE DAL GIOCO.'],
    62: ['TRY THE WORLD AGAIN.', 'REESSAIE CE MONDE.', 'VERSUCHE DIE WELT ERNEUT.', 'INTENTA EL MUNDO OTRA VEZ.',
         'RIPROVA IL MONDO.'],
}
for digit, letters in enumerate(KEY_LETTERS):
    LAYER1[8 + digit] = [letters] * 5                           # letters of keys 0-9
for world, name in enumerate(WORLDS):
    LAYER1[23 + world] = [name + ' {0}'] * 5                    # a level of the world, numbered
    LAYER1[31 + world] = [name] * 5                             # the world's table

WORLD_LEVELS = [23, 23, 23, 24, 24, 24, 25, 25, 25, 26, 26, 26]
MENUS = {  # menu number: layer 1 text indices of its entries
    0: [0, 1, 2, 3],                                  # main
    1: [0, 4, 1, 2, 3],                               # main with the link
    2: [5, 6, 18],                                    # play modes
    4: [19, 20, 22],                                  # info
    5: WORLD_LEVELS + [27],                           # the 13 levels
    6: WORLD_LEVELS + [31, 32, 33, 34, 27],           # the 17 record tables
    7: [35, 36],                                      # characters
    8: [37, 38],                                      # career
    9: [42, 45],                                      # options
    19: [48, 49, 50, 3],                              # pause
    20: [51],                                         # sound question
}


def encode(text):
    out = []
    i = 0
    while i < len(text):
        c = text[i]
        if c == '{':
            end = text.index('}', i)
            out += [4, 7 + int(text[i + 1:end])]
            i = end + 1
            continue
        if c == ' ':
            out.append(0)
        elif c == '_':
            out.append(1)
        elif c == '|':
            out.append(2)
        elif c == '.':
            out.append(5)
        elif c.isdigit():
            out.append(6 + int(c))
        else:
            assert 'A' <= c <= 'Z', text
            out.append(16 + ord(c) - ord('A'))
        i += 1
    size = len(out)                           # 7 bits a byte, high bit = more
    assert size < 1 << 14
    return bytes([size] if size < 128 else [size & 127 | 128, size >> 7]) + bytes(out)


TEXT_END, MENU_START = 5308, 5341
text_area = b''
directory = bytes([0])                        # the special table's resource: unused
pointers = [[], []]
for language in range(len(LANGUAGES)):
    layer1 = [LAYER1.get(i, [''] * 5)[language] for i in range(max(LAYER1) + 1)]
    for layer, strings in enumerate((LAYER0[language], layer1)):
        pointers[layer].append(len(text_area))
        text_area += b''.join(encode(s) for s in strings)
assert len(text_area) <= TEXT_END, len(text_area)
counts = [len(LAYER0[0]), max(LAYER1) + 1]
for layer in range(2):
    directory += bytes([counts[layer]])
    for offset in pointers[layer]:
        directory += bytes([2]) + shorts([offset])    # the strings stand in D2 itself
menus = b''
for menu in range(23):
    entries = MENUS.get(menu, [])
    menus += shorts([len(entries)] + [1 << 10 | index for index in entries])
D2 = text_area.ljust(TEXT_END, b'\0') + directory
assert len(D2) == MENU_START
D2 += menus

# ---------------------------------------------------------------- D3: sprite banks and the race tables
# each bank: groups of (count, width, height, anchor x, anchor y); all sprites of a bank sit at 0,0
SCENERY = []                                  # four scenery types of 16 frames, near to far
for kind in range(4):
    for size in (48, 40, 32, 24, 16, 12, 8):
        SCENERY.append((1, size, size, size // 2, size))
    SCENERY.append((9, 8, 8, 4, 8))
ITEMS = []                                    # ramp frames, then rock frames, near to far
for width, height in ((32, 12), (24, 16)):
    for scale in (6, 5, 4, 3, 2, 1, 1):
        ITEMS.append((1, width * scale // 6, height * scale // 6, width * scale // 12, height * scale // 6))
    ITEMS.append((9, 4, 4, 2, 4))
BACKDROP = (3, 132, 40, 0, 40)                # three layers scrolled behind the horizon
BANKS = [
    [(1, sheet_width, GLYPH_HEIGHT, 0, 0)],                                   # 0 font sheet
    [(121, 16, 16, 8, 16), (15, 8, 8, 4, 8)],                                 # 1 rider parts, feet
    [(40, 24, 32, 12, 32)],                                                   # 2 character 1
    [(109, 24, 32, 12, 32)],                                                  # 3 character 0
    [BACKDROP, (1, 132, 40, 0, 40)],                                          # 4 theme 0 + flash
    SCENERY,                                                                  # 5 theme 0 scenery
    [BACKDROP],                                                               # 6 theme 1
    SCENERY,                                                                  # 7
    [BACKDROP, (2, 132, 40, 0, 40), (3, 3, 3, 1, 1)],                         # 8 theme 2 + flakes
    SCENERY,                                                                  # 9
    [BACKDROP],                                                               # 10 theme 3
    SCENERY,                                                                  # 11
    [(2, 16, 16, 16, 0), (1, 48, 16, 24, 8), (6, 12, 12, 6, 6), (1, 40, 10, 0, 0),
     (2, 8, 8, 0, 0), (28, 2, 4, 0, 0), (2, 40, 16, 20, 8), (1, 64, 16, 32, 8)],  # 12 race HUD
    [(16, 7, 8, 0, 0)],                                                       # 13 timer digits
    ITEMS,                                                                    # 14 ramps, rocks
    [(2, 9, 2, 0, 0), (2, 8, 4, 4, 2), (2, 8, 8, 4, 4)],                      # 15 borders, arrows
    [(4, 64, 48, 32, 24), (1, 16, 16, 8, 8)],                                 # 16 worlds, lock
    [(3, 16, 16, 0, 0)],                                                      # 17 title edges
    [(1, 64, 64, 0, 0), (1, 96, 24, 48, 12)],                                 # 18 menu tile, logo
    [(2, 128, 120, 64, 60)],                                                  # 19 splash pictures
    [(1, 96, 48, 48, 0)],                                                     # 20 ending picture
    [(2, 32, 48, 16, 24), (2, 36, 52, 18, 26)],                               # 21 characters
    [(1, 16, 16, 8, 8)],                                                      # 22 flag emblem
]
bank_counts = [sum(group[0] for group in bank) for bank in BANKS]
assert sum(bank_counts) == 675, sum(bank_counts)
records = b''
for bank in BANKS:
    for count, width, height, anchor_x, anchor_y in bank:
        records += shorts([0, 0, width, height, anchor_x, anchor_y]) * count

STEERING = [1024, 512] * 4                    # heading step, extra step against the heading
# drive gain by forward speed / 64: strong from a stand, small near the top speed
DRIVE_GAIN = [max(8, 96 - 3 * k) for k in range(65)]
CURVE = [round(100 * math.sin(math.pi * i / 256)) for i in range(256)]
LEFT, RIGHT, UP, DOWN, FIRE, OTHER, BACK = 1, 2, 4, 8, 0x10, 0x20, 0x80


def layout(digits):
    """mapKeyCode's 35 key indices to action bits."""
    keys = [0] * 35
    keys[0:10] = digits
    keys[14] = BACK                           # clear key
    keys[15] = FIRE                           # left soft key
    keys[16] = BACK                           # right soft key
    keys[18], keys[19], keys[20], keys[21] = UP, DOWN, LEFT, RIGHT
    keys[23], keys[24], keys[25], keys[26], keys[27] = UP, DOWN, LEFT, RIGHT, FIRE
    return keys


# 2, 4, 6, 8 and 5 work as the arrows and fire; the other digits carry a bit of their own
PHONE_PAD = [OTHER, OTHER, UP, OTHER, LEFT, FIRE, RIGHT, OTHER, DOWN, OTHER]
RACE_KEYS = MENU_KEYS = layout(PHONE_PAD)
NAME_KEYS = layout([OTHER] * 10)              # digits type letters in the name entry
D3 = shorts(bank_counts) + records
assert len(D3) == 8146
D3 += ints(STEERING)
assert len(D3) == 8178
D3 += ints(DRIVE_GAIN)
assert len(D3) == 8438
D3 += bytes(value & 255 for value in CURVE)
assert len(D3) == 8694
D3 += ints(RACE_KEYS)

# ---------------------------------------------------------------- D4: the 13 levels and the menu key layouts
# generation parameters as generateSegment, spawnGroup, spawnRow and spawnSpecial read them
BASE = [
    30, 4, 5, 60, 1, 8,       # 0-5 curve chance %, curve range, chance step, chance limit, range step, limit
    2,                        # 6 curves below this are gentle: rocks there, ramps elsewhere
    30, 3, 5, 60, 1, 6,       # 7-12 hill chance %, hill range, chance step, limit, range step, limit
    1,                        # 13 no rocks on the second half of a high hill
    20, 5, 50,                # 14-16 rock group chance %, step, limit
    1, 2,                     # 17-18 rocks in a group, fewest and most
    20, 2, 5,                 # 19-21 chance % of ramps before a group, falling step, lowest
    1, 2,                     # 22-23 ramps before a group, fewest and most
    20, 5, 40,                # 24-26 ramp row chance %, step, limit
    1, 3,                     # 27-28 ramps in a row, fewest and most
    50, 5, 10,                # 29-31 spare ramp, not read by the spawn code
    1, 2,                     # 32-33 ramps before a mud patch, fewest and most
    10, 2, 30,                # 34-36 mud patch chance %, step, limit
    0, 0,                     # 37-38 not read
    1,                        # 39 no rock group right after a ramp row
]
assert len(BASE) == 40
LEVELS = [  # half road width, curve range, rock chance, seconds, (checkpoint segment, seconds), segments
    (60, 3, 15, 30, [(2, 10)], 6),
    (60, 4, 20, 35, [(3, 10)], 7),
    (58, 5, 20, 40, [(2, 10), (5, 10)], 8),
    (58, 5, 25, 40, [(3, 10)], 8),
    (56, 6, 25, 45, [(3, 10), (6, 10)], 9),
    (56, 6, 30, 45, [(4, 12)], 9),
    (54, 7, 30, 50, [(3, 10), (6, 10)], 10),
    (54, 7, 35, 50, [(4, 12), (7, 10)], 10),
    (52, 8, 35, 55, [(4, 12), (8, 10)], 11),
    (52, 8, 40, 55, [(4, 12), (8, 12)], 11),
    (50, 9, 40, 60, [(4, 12), (8, 12)], 12),
    (50, 10, 45, 60, [(3, 12), (6, 12), (9, 12)], 12),
    (60, 10, 50, 70, [(3, 15), (6, 15), (9, 15)], 14),    # the bonus level
]
D4 = b''
for half_width, curve_range, rock_chance, seconds, checkpoints, segments in LEVELS:
    params = list(BASE)
    params[1], params[14] = curve_range, rock_chance
    record = [half_width] + params + [seconds, len(checkpoints)]
    for segment, bonus in checkpoints:
        record += [segment, bonus]
    record += [segments, 255]
    assert all(0 <= value < 255 for value in record[1:-1])
    D4 += bytes(record)
assert len(D4) <= 719
D4 = D4.ljust(719, b'\0') + ints(MENU_KEYS) + ints(NAME_KEYS)


# ---------------------------------------------------------------- images and sound
def blank_png(width, height):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + b'\0' * 4 * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def silent_midi(ticks):
    """A one-track MIDI file: the tempo, then the end of the track after the given rest."""
    track = b'\0\xff\x51\x03\x07\xa1\x20' + bytes([0x80 | ticks >> 7, ticks & 127]) + b'\xff\x2f\0'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


for number, data in enumerate((ints(SCREEN_FLAGS), D1, D2, D3, D4)):
    write(os.path.join(DATA, 'D%d' % number), data)
write(os.path.join(DATA, 'M0.mid'), silent_midi(480))
for number, bank in enumerate(BANKS):
    width = max(group[1] for group in bank)
    height = max(group[2] for group in bank)
    write(os.path.join(ART, 'BS%d.png' % number), blank_png(width, height))
