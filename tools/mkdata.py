#!/usr/bin/env python3
"""Writes every data file of the game under src/main/resources/ (standard library only).

Formats follow the readers in the sources (ResourceCache, GameConfig, FlagStore, SaveManager.readString /
splitTable, GameScreen.loadScene without the overlay layer).
Run:  python3 tools/mkdata.py
"""
import os
import struct
import zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources'))
WRITTEN = []


def put(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)
    WRITTEN.append((path, len(data)))


# ---------------------------------------------------------------- primitive encoders
def i8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v)
def i16(v): return struct.pack('>h', v)
def i32(v): return struct.pack('>i', v)
def bln(v): return b'\x01' if v else b'\x00'


def utf(s):                      # DataOutputStream.writeUTF (no NUL or non-BMP characters are used)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def rstr(s):                     # SaveManager.readString: u8 len (0 = null), 255 = u16 little-endian length follows
    b = (s or '').encode('utf-8')
    if not b:
        return b'\x00'
    if len(b) < 255:
        return bytes([len(b)]) + b
    return b'\xff' + struct.pack('<H', len(b)) + b


def nums(*v):                    # number line for readIntFields / readShortFields (must end with ';')
    return ' '.join(str(x) for x in v) + ';' if v else ''


def script(*lines):              # event script: ';'-terminated lines
    return ''.join(l + ';' for l in lines)


# ---------------------------------------------------------------- 1. /tek.bin
TEK = [
    '游戏暂停', '按确定键继续', '当前等级上限为', '级，到达后将无法继续升级。', '',
    '已解除', '级的等级上限！', '成功支付', '元。', '购买失败',
    '是否花费2元开通此功能？', '是否花费2元解除等级上限？', '是否花费2元复活全体队员？', '是|否', '无',
    '卸下', '未接受', '真气不足', '战斗胜利', '战斗失败',
    '开启成功', '买价', '卖价', '金钱', '物品已满',
    '按左软键确认', 'Press left soft key', '游戏帮助', '是否开启声音?',
]
assert len(TEK) == 29
put('/tek.bin', i32(len(TEK)) + b''.join(utf(s) for s in TEK))

# ---------------------------------------------------------------- 2. /cfg.bin
PAY_TEXTS = [
    '队伍全灭了！开通复活功能可让全队原地复活，并获赠凤凰羽两枚。',   # 0 flow 5 start (revive)
    '解除上限后，角色可以继续升级直到满级。',                           # 1 flow 0 after "yes"
    '隐身功能：开通后按9键隐身，隐身时不会遇敌。',                       # 2 flow 4 start (stealth)
    '已达到计费上限，本次免费开通。',                                   # 3 trial over: free
    '开通后金钱上限将提升，多出的金钱不再丢失。',                         # 4 flow 1 after "yes"
    '金钱上限已提升！',                                                 # 5 flow 1 result
    '随身金钱有上限，超出上限的部分将会丢失。',                           # 6 flow 1 start (money cap)
    '隐身功能已开通，按9键切换隐身。',                                   # 7 flow 4 result
]
MENU = [('开始游戏', -1, 1), ('读取进度', 1, 2), ('音量设置', 3, 3), ('游戏帮助', 2, 9),
        ('更多游戏', -1, 10), ('网络设置', 4, 0), ('退出游戏', -1, 11)]
HELP = '|'.join([
    '【操作说明】', '方向键：行走、选择', '走向人物：交谈', '确定键：确认', '右软键：打开菜单、返回',
    '左软键：查看提示', '数字键9：隐身（需开通）', '', '【故事】', '清溪村东面的山洞里',
    '盘踞着一头狼王，', '常常下山伤人。', '少年林风决心为村子', '除掉这个祸害。', '',
    '【提示】', '先去村北找长老，', '商人处可买卖物品，', '客栈可休息和存档，', '山洞里无法存档。',
    '狼王十分凶猛，', '请做好准备再去挑战。'])
MESSAGES = ['方向键行走，走向人物即可交谈，右软键打开菜单。踩上特别的地块会发生事件。',
            '山洞里伸手不见五指，只能看清身边几步。']
# level tables: [L0, then per level L: exp to next, +maxHP, +maxMP, +atk, +mag, +def, +eva, +spd]
LEVELS = {
    1: [1, 30, 0, 0, 0, 0, 0, 0, 0, 60, 20, 6, 4, 3, 2, 1, 1, 100, 20, 6, 4, 3, 2, 1, 1,
        150, 25, 6, 5, 4, 3, 1, 1, 220, 25, 8, 5, 4, 3, 1, 1, 9999, 30, 8, 6, 5, 3, 1, 1],
    2: [1, 30, 0, 0, 0, 0, 0, 0, 0, 60, 15, 8, 2, 4, 1, 1, 1, 100, 18, 8, 2, 4, 2, 1, 1,
        150, 20, 10, 3, 5, 2, 1, 1, 220, 20, 10, 3, 5, 2, 1, 1, 9999, 25, 12, 3, 6, 3, 1, 1],
}
SKILL_TABLES = {1: [2, 14, 3, 16], 2: [2, 20]}          # (level, skill item id) pairs
# FlagStore (type, flag, usedDefault, values). usedDefault is always False: nothing is bought.
# Type 3 has no feature in the code; it backs the free "commemorative seal" of the script command `cost`.
FLAGS = [(0, True, False, [3]), (1, True, False, [2000]), (2, True, False, [200]), (3, True, False, [0]),
         (4, True, False, [0]), (5, True, False, [0]), (6, True, False, [0]), (7, True, False, [150])]

cfg = b''.join([
    i8(0),                                            # slotCount
    bln(False), i32(10), utf('1'), utf('仙侣奇缘'), utf('v1.0'),   # enabledFlag levelCount partText subtitle footer
    bln(False), utf('http://localhost/'), bln(False),  # hintsEnabled helpUrl trialMode
    i32(100), i32(0), i32(0),                         # limitA (trialLimit) limitB limitC
    i32(len(PAY_TEXTS)), b''.join(utf(s) for s in PAY_TEXTS),
    i32(len(MENU)), b''.join(utf(n) + i32(a) + i32(b) for n, a, b in MENU),
    utf(HELP), utf('20240101'),                       # helpText, buildText
    i32(0),                                           # stringList
    i32(len(SKILL_TABLES)), b''.join(i32(len(SKILL_TABLES[t])) + b''.join(i16(v) for v in SKILL_TABLES[t])
                                     for t in sorted(SKILL_TABLES)),
    i32(len(MESSAGES)), b''.join(utf(s) for s in MESSAGES),
    i32(len(LEVELS)), b''.join(i32(len(LEVELS[t])) + b''.join(i32(v) for v in LEVELS[t]) for t in sorted(LEVELS)),
    u8(8), u8(len(FLAGS)),
    b''.join(u8(t) + bln(f) + bln(u) + u8(len(v)) + b''.join(i32(x) for x in v) for t, f, u, v in FLAGS),
])
KEY = b'XianLv'
put('/cfg.bin', i32(len(cfg)) + bytes(c ^ KEY[i % 6] for i, c in enumerate(cfg)))

# ---------------------------------------------------------------- 3. /event.bin
# csprite full form: id name col row facing variant speed anim table image control serialSlot level actionSlot 0 0
# Action slot 1 is set by `caction 1 trigger,N/` just before each csprite; serial slot 2/3 = paths; slot 9 = always empty.
def npc(i, name, x, y, face, img, slot, control='still', serial=9, table='4*2*3', speed=1, anim=1):
    return ('caction 1 trigger,%d/' % slot,
            'csprite %d %s %d %d %d 0 %d %d %s %d %s %d 0 1 0 0' % (i, name, x, y, face, speed, anim, table, img,
                                                                     control, serial))


def thing(i, name, x, y, img, slot):         # "1*1*1" object that can be talked to: speed 0, frame 1 = frame 0
    return npc(i, name, x, y, 2, img, slot, table='1*1*1', speed=0, anim=1)


HEROINE = npc(7, '苏月', 6, 5, 2, 2, 15)
EVENTS = {
    0: (True, script('aplayer 1', 'money 100', 'item 1 3', 'item 2 2', 'item 8 1', 'item 9 1', 'scene 1 7 7 2')),
    1: (True, script('say -1 0 "（提示）右软键打开菜单，菜单里可以存档。|按9键可开通隐身功能。"')),
    # ---- scene 1 (清溪村): setup, run by the scene entry script on every entry
    2: (True, script(
        'stage 4 0', 'mask 0', 'if !event[3]', 'splayer 1', 'trigger 3', 'end', 'psound 4.mid -1',
        *npc(1, '长老', 4, 3, 2, 3, 6), 'if !event[7]', 'mark 4 4 2 0', 'end',
        *npc(2, '商人', 9, 3, 2, 4, 9),
        'if !event[11]', *npc(3, '山贼', 13, 12, 3, 5, 10), 'end',
        'if !event[12]', *thing(4, '宝箱', 1, 14, 6, 12), 'end',
        'cserial 2 1,3/2,2/3,3/0,2/', *npc(5, '巡逻兵', 6, 9, 1, 7, 13, control='serial', serial=2),
        *npc(6, '顽童', 11, 10, 2, 8, 14, control='auto'),
        'if !event[15]', *HEROINE, 'end',
        'if event[17]', *npc(7, '苏月', 6, 5, 2, 2, 16), 'end',
        'csprite 8 14 8 9 0 0',
        *npc(9, '武师', 3, 5, 2, 10, 18), *npc(10, '仙人', 11, 5, 2, 13, 20), *npc(11, '童子', 13, 5, 2, 18, 21),
        *npc(12, '乐师', 1, 3, 2, 14, 22), *npc(13, '旅人', 1, 8, 1, 15, 23), *npc(14, '掌柜', 12, 3, 2, 16, 24),
        *npc(15, '裁缝', 7, 3, 2, 17, 25),
        'csprite 16 8 13 19 0 0',
        'if event[7]', 'map 0 15 7 2', 'map 1 15 7 0', 'end',
        'dserial', 'fadein')),
    3: (False, script('movie 1', 'say 0 1 "清溪村……终于回来了。"', 'say -2 0 1',
                      'say 7 12 "(林风)哥哥！长老正在找你呢。"', 'movie 0')),
    # ---- scene 2 (山洞)
    4: (True, script(
        'stage 4 0', 'nfopen 0', 'mask 4', 'psound 5.mid -1', 'if !event[5]', 'trigger 5', 'end',
        *npc(1, '隐士', 5, 3, 2, 20, 30), *thing(2, '巨石', 6, 10, 21, 31),
        'if !event[32]', *thing(3, '宝箱', 17, 3, 6, 32), 'end',
        'if !event[34]', *npc(4, '狼王', 16, 8, 3, 22, 33), 'end',
        'if event[36]', 'map 0 12 8 8', 'map 1 12 8 0', 'end',
        'dserial', 'in')),
    5: (False, script('say -2 0 2')),
    # ---- elder and the main quest (mission 1)
    6: (True, script(
        'if event[8]', 'say 1 11 "有少侠在，清溪村可保太平。"', 'end',
        'if (event[34])&(!event[8])', 'trigger 8', 'end',
        'if (event[7])&(!event[34])', 'say 1 11 "狼王就在东边山洞的石门后面。|洞里的隐士或许能帮你。"', 'end',
        'if !event[7]', 'amission 1 "除掉山洞里的狼王"',
        'say 1 11 "少侠，村东山洞里的(狼王)时常下山伤人。"',
        'choose 1 11 "你可愿为村子除掉它？" "愿意|再想想"',
        'if choice=1', 'say 1 11 "想好了再来找我。"', 'end', 'if choice=0', 'trigger 7', 'end', 'end')),
    7: (False, script('smission 1 1', 'mark 4', 'item 18 1', 'info "得到长老信物"', 'map 0 15 7 2', 'map 1 15 7 0',
                      'say 1 11 "村东的栅栏已经打开了。|带上信物，去山洞找隐士吧。"')),
    8: (False, script('smission 1 2', 'say 1 11 "你竟真的除掉了狼王！|老夫把雷霆诀传授给你。"', 'magic 1 1 15',
                      'money 500', 'info "林风领悟雷霆诀"')),
    # ---- merchant
    9: (True, script(
        'choose 2 0 "客官要点什么？" "买|卖|走"',
        'if choice=2', 'say 2 0 "慢走，欢迎再来。"', 'end',
        'if choice=1', 'shop 1', 'end',
        'if choice=0', 'if money<20', 'say 2 0 "客官的钱好像不太够啊。"', 'end',
        'shop 0 1 1 2 3 4 5 6 8 9 10 12 17 23 24 26 28', 'end')),
    # ---- bandit (first fight)
    10: (True, script(
        'choose 3 0 "此路是我开！留下买路钱！" "动手|走开"',
        'if choice=1', 'say 3 0 "哼，算你走运！"', 'end',
        'if choice=0', 'fight 1 0 4 1 3 "山贼拦住了去路！&"',
        'if result=1', 'trigger 11', 'dsprite 3', 'info "山贼落荒而逃"', 'end',
        'if result=0', 'say 3 0 "哼，就这点本事！"', 'end', 'end')),
    11: (False, ''),
    12: (False, script('item 5 1', 'item 6 3', 'dsprite 4', 'info "得到九转还魂丹和飞刀"')),
    # ---- patrolling guard
    13: (True, script(
        'control 5 still',
        'if y[0]<y[5]', 'say 5 0 "从北边来？长老家就在北面。"', 'end',
        'if y[0]>y[5]', 'say 5 0 "南边有池塘，小心别掉下去。"', 'end',
        'if y[0]=y[5]', 'if x[0]<x[5]', 'say 5 0 "西边站着的是个旅人。"', 'end',
        'if x[0]>x[5]', 'say 5 0 "东边的栅栏通往山洞。"', 'end', 'end',
        'if event[7]', 'say 5 0 "你要去山洞？那我改去守村口。"', 'cserial 3 0,2/3,5/1,5/2,2/', 'sserial 5 3',
        'caction 4 trigger,39/', 'saction 5 4', 'end',
        'control 5 serial')),
    # ---- wandering child
    14: (True, script(
        'random 3',
        'if random=0', 'say 6 0 "来捉迷藏呀！"', 'show 6 0', 'delay 24', 'show 6 1', 'say 6 0 "嘻嘻，我在这儿！"', 'end',
        'if random=1', 'say 6 0 "我教你跑得快的诀窍！"', 'cspeed 0 3', 'aspeed 6 4', 'cspeed 6 3',
        'info "林风脚步变快了"', 'end',
        'if random=2', 'say 6 0 "走慢点，看看风景嘛。"', 'cspeed 0 2', 'aspeed 6 1', 'cspeed 6 1', 'end')),
    # ---- heroine joins / comes back
    15: (False, script('say 7 12 "(林风)哥哥，你要去找长老？"', 'say 7 12 "我跟你一起去，路上好有个照应！"',
                       'dsprite 7', 'aplayer 2', 'item 11 1', 'equip 2 11', 'levelup 1 2 2 1', 'info "苏月加入队伍"')),
    16: (True, script('say 7 12 "我歇好了，我们继续上路吧！"', 'dsprite 7', 'trigger 17', 'aplayer 2',
                      'levelup 1 2 2 1', 'info "苏月回到队伍"')),
    17: (True, ''),
    # ---- sparring master (strong enemy, defeat mode 0)
    18: (True, script(
        'if event[19]', 'say 9 0 "后生可畏，老夫佩服。"', 'end',
        'if !event[19]', 'choose 9 0 "年轻人，敢和老夫过几招吗？" "改日吧|请赐教"',
        'if choice=1', 'fight 2 0 4 1 4 "武师：点到为止！&武师收起了架势。&"',
        'if result=1', 'trigger 19', 'end',
        'if result=0', 'state -1 -1', 'say 9 0 "回去多练练吧。|(老夫已替你疗好伤。)"', 'end', 'end', 'end')),
    19: (False, script('say 9 0 "好身手！这是老夫的心得。"', 'spro 0 6 3 1', 'item 10 1', 'info "全队攻击提升3点"')),
    # ---- paid features: mystic (paycall / payment) and the page (cost / ftrigger)
    20: (True, script(
        'choose 10 13 "凡人，可需仙家相助？" "突破|聚财|供奉|不必"',
        'if choice=3', 'say 10 13 "随缘吧。"', 'end',
        'if choice=2', 'payment 1 2 5', 'if verify>0', 'say 10 13 "你的供奉已记在功德簿上。"', 'end',
        'if pay=1', 'say 10 13 "心诚则灵，今后战斗收获加倍。"', 'cost 2', 'end', 'end',
        'if choice=1', 'paycall 1 0', 'halt', 'end',
        'if choice=0', 'paycall 0 0', 'halt', 'end')),
    21: (True, script(
        'choose 11 0 "仙人让我保管印章和隐身符。" "印章|隐身符|没事"',
        'if choice=2', 'say 11 0 "那我继续发呆了。"', 'end',
        'if choice=1', 'if ftrigger[4]=1', 'ftrigger 4 0', 'info "隐身符已封存"', 'halt', 'end',
        'ftrigger 4 1', 'info "隐身符已启用"', 'end',
        'if choice=0', 'if cost[3]=1', 'say 11 0 "印章已经送给你啦。"', 'halt', 'end',
        'say 11 0 "这枚印章送你留作纪念。"', 'cost 3', 'end')),
    # ---- musician (sound commands)
    22: (True, script(
        'choose 12 0 "想听什么曲子？" "新曲|小声|停奏|原曲"',
        'if choice=0', 'psound 7.mid -1', 'end',
        'if choice=1', 'csound 30', 'info "琴声变小了"', 'end',
        'if choice=2', 'ssound', 'info "琴声停了"', 'end',
        'if choice=3', 'csound 66', 'psound 4.mid -1', 'end')),
    # ---- traveler: halt, or reset after a confirmation
    23: (True, script(
        'say 13 0 "我走遍了天下，也该回家了。"',
        'choose 13 0 "你也要结束这段旅程吗？" "再逛逛|结束游戏"',
        'if choice=0', 'say 13 0 "好，那就再逛逛吧。"', 'halt', 'end',
        'say 13 0 "后会有期！"', 'reset')),
    # ---- innkeeper: rest + autosave, party bench / rejoin / leave
    24: (True, script(
        'if !event[15]', 'choose 14 0 "客官住店吗？一晚10文。" "住店|不了"', 'if choice=1', 'halt', 'end', 'end',
        'if event[15]', 'choose 14 0 "客官有何吩咐？" "住店|留守|归队|离队"', 'end',
        'if choice=0', 'if money<10', 'say 14 0 "客官，钱不够啊。"', 'halt', 'end',
        'money -10', 'say 14 0 "客官好好歇息。"', 'state -1 -1', 'asave', 'end',
        'if (choice=1)&(!event[17])', 'fplayer 2', 'info "苏月在客栈歇息"', 'end',
        'if (choice=2)&(!event[17])', 'jplayer 2', 'info "苏月回到队伍"', 'end',
        'if (choice=3)&(!event[17])', 'jplayer 2', 'dplayer 2', 'trigger 17',
        *npc(7, '苏月', 6, 5, 2, 2, 16), 'info "苏月离开了队伍"', 'end')),
    # ---- tailor: hero sprite and animation table
    25: (True, script(
        'choose 15 0 "要换身行头吗？" "侠客装|原装|不换"',
        'if choice=0', 'splayer 12', 'sanimation 2*2*3', 'info "换上了侠客装"', 'end',
        'if choice=1', 'splayer 1', 'sanimation 4*2*3', 'info "换回了原装"', 'end')),
    # ---- scene 1 tile events
    26: (True, script('film 1', 'text "北：长老家" "东：山洞" "西：村口"', 'pcenter 17 12 4', 'delay 18',
                      'imagemap 3', 'delay 24', 'imagemap', 'flash 2 255 255 255', 'text', 'scenter 0', 'film 0',
                      'say 0 1 "远处那座山，就是狼王的巢穴吧。"')),
    27: (True, script('say 0 1 "石碑上好像刻着字……"', 'image 11 0 -30 0 0',
                      'black 48 "石碑上刻着：" "剑出青锋，心如明月。"', 'image', 'black 1',
                      'poem 2 "青山不墨千秋画" "绿水无弦万古琴" "剑气纵横三万里" "一心只为护苍生"')),
    28: (True, script('psound 6.mid 1', 'say -1 0 "叮铃——风铃声清脆悦耳。"', 'psound 4.mid -1')),
    29: (True, script('scene 2 1 8 1')),
    # ---- scene 2: hermit, boulder, chest, wolf king, stone door
    30: (True, script(
        'choose 1 0 "老朽清修多年，有何贵干？" "钥匙|焚香|火把|出洞"',
        'if choice=3', 'say 1 0 "老朽送你出去。"', 'fadeout', 'msprite 0 2 8 1', 'fadein', 'end',
        'if choice=2', 'mask 7', 'say 1 0 "拿着火把，能看得远些。"', 'end',
        'if choice=1', 'nofight', 'say 1 0 "焚上驱魔香，野兽便不敢近身。|(离开山洞后失效)"', 'end',
        'if choice=0', 'if item[27,1]', 'say 1 0 "钥匙已经给你了。"', 'halt', 'end',
        'if item[18,1]', 'say 1 0 "这是长老的信物……好，钥匙给你。"', 'item 18 -1', 'item 27 1',
        'info "得到铜钥匙"', 'halt', 'end',
        'say 1 0 "你是何人？老朽不认识你。"', 'end')),
    31: (True, script('say -1 0 "一块大石头挡着路。用力推！"', 'push 2')),
    32: (False, script('money 2000', 'dsprite 3', 'info "得到2000文钱"')),
    33: (True, script(
        'choose 4 0 "嗷呜——！" "迎战|撤退"',
        'if choice=1', 'backward', 'end',
        'if choice=0', 'flash 3 255 0 0', 'fight 2 1 2 1 6 "狼王挡住了去路！@小心它的毒牙！&"',
        'if result=1', 'trigger 34', 'dsprite 4', 'say 0 1 "狼王已除，回去向长老复命吧。"', 'end', 'end')),
    34: (False, ''),
    35: (True, script(
        'if !event[36]', 'if item[27,1]', 'say 0 1 "用铜钥匙打开石门。"', 'trigger 36', 'end',
        'if !item[27,1]', 'say 0 1 "石门紧锁，推不开。"', 'backward', 'end', 'end')),
    36: (False, script('map 0 12 8 8', 'map 1 12 8 0', 'info "石门缓缓打开"')),
    37: (True, script('scene 1 18 7 3')),
    38: (True, script('psound 6.mid 1', 'info "滴答……水声回荡"', 'psound 5.mid -1')),
    39: (True, script('control 5 still', 'say 5 0 "村口有我守着，你放心去山洞吧。"', 'control 5 serial')),
}
assert sorted(EVENTS) == list(range(len(EVENTS)))
put('/event.bin', i32(len(EVENTS)) + b''.join(i32(k) + bln(False) + bln(t) + rstr(s) for k, (t, s) in sorted(EVENTS.items())))

# ---------------------------------------------------------------- 4. /property.bin
# v: typeId class level exp maxHP HP maxMP MP atk mag def mdef spd crit eva flee el14 el15 el16 el17 money
PROPERTY = [
    (1, '林风', [1, 1, 1, 0, 120, 120, 30, 30, 20, 14, 8, 6, 10, 5, 5, 60, 0, 0, 0, 0, 0], [13], None),
    (2, '苏月', [2, 2, 1, 0, 95, 95, 42, 42, 13, 18, 6, 9, 10, 5, 7, 60, 0, 0, 0, 0, 0], [19], None),
    (3, '山贼', [3, 0, 1, 35, 70, 70, 0, 0, 16, 4, 4, 2, 8, 3, 3, 10, 0, 0, 0, 0, 40], [0, 0, -1], [1, 50, 6, 30]),
    (4, '武师', [4, 0, 5, 80, 260, 260, 0, 0, 36, 10, 16, 12, 14, 10, 10, 0, 0, 0, 0, 0, 100], [0], [2, 100]),
    (5, '野狼', [5, 0, 2, 15, 55, 55, 0, 0, 18, 5, 5, 3, 12, 5, 8, 5, 0, 0, 0, 0, 12], [0], [7, 60, 25, 30]),
    (6, '狼王', [6, 0, 8, 150, 420, 420, 40, 40, 36, 20, 14, 12, 11, 5, 3, 0, 0, 0, 0, 0, 300],
     [0, -2, 21, 22, 0], [29, 100, 25, 100]),
]
assert all(len(p[2]) == 21 for p in PROPERTY)
put('/property.bin', i32(len(PROPERTY)) + b''.join(
    i32(k) + rstr(n) + rstr(nums(*v)) + rstr(nums(*a) if a else '') + rstr(nums(*d) if d else '') + rstr('')
    for k, n, v, a, d in PROPERTY))

# ---------------------------------------------------------------- 5. /item.bin
# consumables 0-5: icon effect hpMode hp mpMode mp [stat +base]...   effects: (stat mode amount turns)...
# skills 20-26:    icon effect mpCost bonusStat hpMode hp mpMode mp    effects: (stat mode amount turns chance%)...
# equipment 10-12: icon wearerClass colour reqLevel (stat column amount)...   book 6: icon hero minLevel skill
ITEMS = [
    (1, 0, '金创药', '恢复单人80点气血', 20, [1, 1, 1, 80, 1, 0], None),
    (2, 0, '回气丹', '恢复单人30点真气', 30, [2, 1, 1, 0, 1, 30], None),
    (3, 1, '大还丹', '全体恢复五成气血', 80, [3, 1, 0, 50, 0, 0], None),
    (4, 2, '还魂香', '复活一人并恢复三成气血', 120, [4, 8, 0, 30, 0, 0], None),
    (5, 3, '九转还魂丹', '复活全体并恢复五成气血', 300, [5, 8, 0, 50, 0, 0], None),
    (6, 4, '飞刀', '对一名敌人造成60点伤害', 25, [6, 9, 1, -60, 1, 0], None),
    (7, 7, '狼牙', '野狼的牙齿，可以卖钱', 40, [7, 0, 0, 0, 0, 0], None),
    (8, 10, '铁剑', '攻击+8', 100, [8, 0, 1, 0, 6, 1, 8], None),
    (9, 11, '布衣', '防御+5 气血上限+20', 80, [9, 0, 0, 0, 8, 1, 5, 2, 1, 20], None),
    (10, 12, '玉佩', '闪避+5 速度+3', 150, [10, 0, 2, 0, 12, 1, 5, 10, 1, 3], None),
    (11, 12, '碧玉簪', '苏月专用 法术+10 真气上限+20', 200, [11, 2, 2, 0, 7, 1, 10, 4, 1, 20], None),
    (12, 10, '玄铁重剑', '需要5级 攻击+25', 800, [12, 0, 3, 5, 6, 1, 25], None),
    (13, 20, '疗伤术', '恢复单人60点气血 耗真气6', 0, [13, 1, 6, 0, 1, 60, 1, 0], None),
    (14, 24, '烈焰掌', '烈焰攻击一名敌人 耗真气5', 0, [14, 6, 5, 0, 0, 250, 1, 0], None),
    (15, 25, '雷霆诀', '雷击全体敌人 耗真气12', 0, [15, 7, 12, 0, 0, 200, 1, 0], None),
    (16, 26, '吐纳心法', '心法：气血上限+30 攻击+3', 0, [16, 1, 0, 0, 0, 0, 1, 0], [2, 30, 6, 3]),
    (17, 6, '雷霆秘籍', '2级以上可领悟雷霆诀', 300, [17, 0, 2, 15, 0, 0, 0, 0], None),
    (18, 30, '长老信物', '长老交给你的玉牌', 0, [18, 0, 0, 0, 0, 0, 0, 0], None),
    (19, 21, '回春术', '全体恢复四成气血 耗真气10', 0, [19, 1, 10, 0, 0, 40, 1, 0], None),
    (20, 22, '复苏术', '复活一人恢复五成气血 耗真气15', 0, [20, 8, 15, 0, 0, 50, 1, 0], None),
    (21, 24, '毒牙', '狼王的毒牙，令人中毒', 0, [21, 12, 4, 0, 0, 130, 1, 0], [14, 1, 8, 3, 100]),
    (22, 25, '狂啸', '狼王怒啸，伤及全体', 0, [22, 7, 6, 0, 0, 110, 1, 0], None),
    (23, 4, '迷魂散', '伤害一名敌人并使其混乱两回合', 60, [23, 9, 1, -10, 1, 0], [15, 1, 0, 2]),
    (24, 0, '雄黄酒', '解毒并恢复20点气血', 30, [24, 1, 1, 20, 1, 0], [14, 0, 0, 0]),
    (25, 7, '兽皮', '野兽的皮毛，可以卖钱', 60, [25, 0, 0, 0, 0, 0], None),
    (26, 11, '皮甲', '林风专用 防御+8', 180, [26, 1, 1, 0, 8, 1, 8], None),
    (27, 30, '铜钥匙', '打开山洞石门的钥匙', 0, [27, 0, 0, 0, 0, 0, 0, 0], None),
    (28, 12, '护身符', '抵抗混乱', 120, [28, 0, 1, 0, 17, 1, 50], None),
    (29, 3, '凤凰羽', '复活全体并完全恢复气血', 500, [29, 8, 0, 100, 0, 0], None),
]
assert [it[0] for it in ITEMS] == list(range(1, len(ITEMS) + 1))
put('/item.bin', i32(len(ITEMS)) + b''.join(
    i32(k) + i8(t) + rstr(n) + rstr(d) + i16(p) + rstr(nums(*a)) + rstr(nums(*e) if e else '')
    for k, t, n, d, p, a, e in ITEMS))

# ---------------------------------------------------------------- 6. /effect.bin
# header [position 0 = at target, anchor 0 = target portrait, one attr per frame], frames of 5-byte records
# (sprite id in /effect/, frame, dx, dy, layer). attr > 0: battle screen mode (2 shake, 8 white flash toggle);
# attr < 0: the hit targets react with mode -attr.
def fx(attrs, frames):
    rows = [[0, 0] + attrs] + [[1, f, -12, -20 - 3 * k, 1] for k, f in enumerate(frames)]
    return i16(len(rows)) + b''.join(i16(len(r)) + struct.pack('>%db' % len(r), *r) for r in rows)


EFFECTS = [
    fx([0, 0, 0], [2, 3, 2]),       # 1 heal / item
    fx([-1, 0], [0, 0]),            # 2 林风 attack
    fx([-2, 2, 0], [1, 0, 1]),      # 3 林风 critical
    fx([-1, 0], [6, 6]),            # 4 苏月 attack
    fx([-2, 2, 0], [1, 6, 1]),      # 5 苏月 critical
    fx([-1, 0, 0], [4, 5, 4]),      # 6 fire
    fx([8, -2, 8], [6, 1, 6]),      # 7 thunder (white flash on, off)
    fx([0, 0, 0], [7, 7, 7]),       # 8 revive
    fx([-1, 0], [8, 8]),            # 9 thrown item
    fx([-1, 0], [0, 0]),            # 10 enemy attack
    fx([-2, 2, 0], [1, 0, 1]),      # 11 enemy critical
    fx([-1, 0, 0], [9, 9, 9]),      # 12 poison
]
put('/effect.bin', i16(0) + i16(0) + i16(len(EFFECTS)) + b''.join(EFFECTS))


# ---------------------------------------------------------------- 7. images (.img = i32 frameW, i32 frameH, PNG)
def png(w, h, px):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\x00' + bytes(px[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgba(c):
    if c is None:
        return (0, 0, 0, 0)
    if isinstance(c, tuple):
        return c
    return (c >> 16 & 255, c >> 8 & 255, c & 255, 255)


def shade(c, f):                 # lighter (f > 1) or darker (f < 1) version of a colour
    return (min(255, int((c >> 16 & 255) * f)) << 16 | min(255, int((c >> 8 & 255) * f)) << 8
            | min(255, int((c & 255) * f)))


def img(fw, fh, frames, cols=None):
    """frames: one entry per frame, a colour (0xRRGGBB, (r,g,b,a) or None) or a list of rects (x,y,w,h,colour)."""
    cols = cols or len(frames)
    rows = (len(frames) + cols - 1) // cols
    w, h = fw * cols, fh * rows
    px = bytearray(w * h * 4)
    for n, f in enumerate(frames):
        ox, oy = n % cols * fw, n // cols * fh
        for x0, y0, rw, rh, c in (f if isinstance(f, list) else [(0, 0, fw, fh, f)]):
            p = bytes(rgba(c))
            for y in range(max(0, y0), min(fh, y0 + rh)):
                row = ((oy + y) * w + ox) * 4
                for x in range(max(0, x0), min(fw, x0 + rw)):
                    px[row + x * 4:row + x * 4 + 4] = p
    return struct.pack('>ii', fw, fh) + png(w, h, px)


def put_img(img_id, data):
    put('/%s/%d.img' % (['sprite', 'mappic', 'face', 'effect', 'fighter', 'other'][img_id // 1000 - 1],
                        img_id % 1000), data)


def actor(c, alpha=255, rows=(0, 1, 2, 3)):
    """16x24 walking sheet, 3 frames per row (frame 1 = standing); by default 12 frames, rows up/right/down/left
    for the "4*2*3" table. rows=(0, 2) gives the "2*2*3" sheet: up and right share row 0, down and left row 1."""
    frames = []
    for d in rows:
        mark = [(4, 4, 8, 4), (12, 8, 4, 10), (4, 20, 8, 4), (0, 8, 4, 10)][d]
        for k in range(3):
            body = c if k == 1 else shade(c, 1.15)
            col = rgba(body)[:3] + (alpha,)
            frames.append([(2, 4, 12, 20, col), mark + (rgba(shade(c, 0.55))[:3] + (alpha,),)])
    return img(16, 24, frames, 3)


ACTORS = {1: 0x3060D0, 2: 0xE070A0, 3: 0xC8C8C8, 4: 0xE0C030, 5: 0xC03030, 7: 0x30A040, 8: 0xF08020,
          10: 0x802020, 12: 0x8040C0, 13: 0x60D0E0, 14: 0x208080, 15: 0x8A7A5A, 16: 0x8A8A30, 17: 0xC030C0,
          18: 0xF0E080, 20: 0xF0F0F0, 22: 0x505058}
for k, c in ACTORS.items():
    put_img(1000 + k, actor(c, rows=(0, 2)) if k == 12 else actor(c))   # 12: tailor's outfit, "2*2*3"
put_img(1099, actor(0xE0E0E0, 90))                                   # stealth
put_img(1006, img(16, 16, [[(1, 3, 14, 12, 0x8B5A2B), (1, 7, 14, 2, 0xD4AF37)]]))  # chest
put_img(1009, img(16, 24, [[(7, 8, 2, 16, 0x6B4A2A), (1, 4, 14, 7, 0xA07040)]]))   # signpost
put_img(1019, img(16, 24, [[(2, 2, 12, 22, 0x8A8A8A)]]))              # stone tablet
put_img(1021, img(16, 16, [[(1, 2, 14, 14, 0x707070)]]))              # boulder
put_img(1011, img(96, 64, [[(0, 0, 96, 64, 0xB0A080), (8, 8, 80, 48, 0x6A5A40)]]))  # picture for `image`

# tileset /mappic/1.img: 0 unused, 1 grass, 2 path, 3 house, 4 water, 5 wood, 6 lookout, 7 flowers,
# 8 cave floor, 9 gate, 10 hedge, 11 stone door, 12 rock, 13 village wall
TILES = [0x000000, 0x5DA130, 0xD8C078, 0x8A6A4A, 0x3A70C8, 0xA07040, 0xE090B0, 0xC8D040,
         0x4A4A50, 0x9A5A20, 0x2F6A20, 0x607080, 0x303038, 0x777066]
put_img(2001, img(16, 16, TILES, 4))
put_img(2002, img(176, 160, [[(0, 0, 176, 160, 0x202028), (0, 100, 176, 60, 0x4A4A50)]]))  # cave battle bg
put_img(2004, img(176, 160, [[(0, 0, 176, 160, 0x90C0F0), (0, 90, 176, 70, 0x5DA130)]]))   # village battle bg
put_img(2003, img(128, 80, [[(0, 0, 128, 80, 0x90C0F0), (0, 40, 128, 40, 0x406030), (80, 20, 40, 30, 0x303038)]]))

# faces: dialog 1 (林风, left), 11 (长老), 12 (苏月), 13 (仙人); mark 4; party portraits 21/22 (= typeId+20 =
# templateIndex+20)
for k, c in {1: 0x3060D0, 11: 0xC8C8C8, 12: 0xE070A0, 13: 0x60D0E0}.items():
    put_img(3000 + k, img(48, 56, [[(4, 4, 40, 52, c), (14, 16, 20, 20, shade(c, 1.3))]]))
put_img(3004, img(16, 16, [[(6, 0, 4, 10, 0xF0D020), (6, 12, 4, 4, 0xF0D020)]]))
for k, c in {21: 0x3060D0, 22: 0xE070A0}.items():
    put_img(3000 + k, img(48, 48, [[(4, 4, 40, 44, c), (14, 12, 20, 20, shade(c, 1.3))]]))

# battle effect parts /effect/1.img: 24x24 frames
put_img(4001, img(24, 24, [[(4, 10, 16, 4, c), (10, 4, 4, 16, c)] for c in
                           [0xFFFFFF, 0xFFE040, 0x60E060, 0xB0FFB0, 0xFF3010, 0xFF9020, 0xA0D0FF, 0xFFD700,
                            0xA0A0A0, 0xA040C0]], 5))

# fighters: party 5 frames (idle, cast, hurt, weak, KO), enemies 2 frames (idle, attack)
for k, c in {1: 0x3060D0, 2: 0xE070A0}.items():
    put_img(5000 + k, img(32, 40, [[(6, 4, 20, 36, shade(c, f))] for f in (1, 1.3, 0.7, 0.55, 0.35)]))
for k, (w, h, c) in {3: (32, 40, 0xC03030), 4: (32, 40, 0x802020), 5: (36, 28, 0x808080),
                     6: (48, 48, 0x505058)}.items():
    put_img(5000 + k, img(w, h, [[(2, 2, w - 4, h - 2, c)], [(0, 2, w - 4, h - 2, shade(c, 1.4))]]))

# UI images in /other/ (ids 60xx; role, frame count and size from the callers)
DIGIT = [0x303030 + 0x0A0A0A * i for i in range(10)]
OTHER = {
    6001: (24, 12, [0x40A040, 0xC04040]),                                   # soft-key icons
    6002: (5, 5, [0x172502] * 4),                                           # bevel frame corners
    6011: (5, 5, [0x897A32] * 4),                                           # pill frame corners
    6012: (100, 16, [0x8A5A2A]),                                            # scroll panel top roller
    6013: (4, 86, [0x6A4A2A]), 6015: (4, 86, [0x6A4A2A]),                   # scroll rails
    6016: (98, 8, [0x8A5A2A]),                                              # bottom roller
    6017: (40, 20, [0xA04040, 0x4060A0, 0x40A040, 0x808080,                 # battle commands, normal
                    0xFF6060, 0x6090FF, 0x60E060, 0xC0C0C0]),               # ... selected
    6018: (8, 20, [0x8A5A2A] * 2),                                          # banner caps
    6022: (37, 14, [(255, 255, 255, 110)] * 4),                             # tab cursor
    6023: (8, 8, [0xE04040, 0x4060E0]),                                     # HP / MP bar labels
    6024: (6, 8, [shade(c, 1.5) for c in DIGIT] + [0xFFFFFF]),              # small digits 0-9 and '/'
    6025: (24, 10, [0xD0A040, 0x40A0D0]),                                   # level / exp labels
    6027: (160, 14, [(240, 200, 80, 160)]),                                 # selection bar
    6028: (4, 14, [0xC09030] * 2),                                          # selection bar caps
    6031: (156, 16, [[(k * 39, 0, 38, 16, c) for k, c in
                      enumerate([0xB07040, 0x70A040, 0x4070B0, 0x9050A0])]]),  # 4 tabs in one frame
    6032: (6, 10, [0xF0C040] * 2),                                          # switch-hero arrows
    6033: (7, 10, DIGIT),                                                   # digits 0-9
    6034: (16, 16, [0xE04040, 0x4060E0, 0xE08030, 0xA040E0, 0x808080, 0x40C0C0]),   # stat icons
    6035: (32, 14, [shade(c, 0.7) for c in [0xE04040, 0x4060E0, 0xE08030, 0xA040E0, 0x808080, 0x40C0C0]]),
    6036: (8, 8, [0x40E040, 0xE04040]),                                     # compare arrows (better, worse)
    6037: (30, 12, [shade(0x806040 + 0x0A0810 * k, 0.8) for k in range(9)]
           + [shade(0x806040 + 0x0A0810 * k, 1.5) for k in range(9)]),     # menu icons, normal + selected
    6038: (12, 12, [0x000000] + [0x204060 + 0x0C0804 * k for k in range(1, 30)]),   # item icons by params[0]
    6039: (12, 12, [0xA0A0A0]),                                             # unequip icon
    6041: (70, 20, [(255, 255, 255, 70)]),                                  # portrait frame
    6042: (40, 36, [0x8A6A3A]),                                             # money panel
    6043: (10, 6, [0xF0F0F0]),                                              # "more" arrow
    6044: (16, 16, [[(2, 2, 12, 12, 0xE0C040)]]),                           # money icon
    6045: (16, 16, [[(0, 0, 6, 3, 0), (0, 0, 3, 6, 0)], [(10, 0, 6, 3, 0), (13, 0, 3, 6, 0)],
                    [(0, 13, 6, 3, 0), (0, 10, 3, 6, 0)], [(10, 13, 6, 3, 0), (13, 10, 3, 6, 0)]]),  # mask corners
    6048: (60, 12, [0x804040, 0x404080]),                                   # HP / MP gauge frames
    6051: (352, 100, [[(0, 0, 352, 100, 0xA8C8E8), (0, 60, 352, 40, 0x7AA060), (120, 30, 80, 30, 0x6A8A50)]]),
    6052: (128, 28, [0xC09030]),                                            # title logo part
    6053: (102, 24, [0xA03020]),                                            # title logo part
    6054: (100, 12, [0x604830]),                                            # blinking "press a key" strip
    6055: (18, 76, [c for k in range(7) for c in                           # title menu labels: selected, normal
                    (shade(0x4070C0 + 0x181000 * k, 1.3), shade(0x4070C0 + 0x181000 * k, 0.6))]),
    6056: (16, 16, [shade(0xC06040, f) for f in (0.7, 0.9, 1.1, 0.9)]),    # title animations
    6057: (16, 16, [shade(0x4060C0, f) for f in (0.7, 0.9, 1.1, 0.9)]),
    6061: (10, 8, [shade(0xF0E040, f) for f in (1, 0.85, 0.7, 0.85)]),     # turn marker
    6062: (8, 10, [shade(0x208020, 1 + k / 12) for k in range(10)]),        # HP gain digits
    6063: (8, 10, [shade(0xA02020, 1 + k / 12) for k in range(10)]),        # HP loss digits
    6064: (8, 10, [shade(0x2040A0, 1 + k / 12) for k in range(10)]),        # MP gain digits
    6065: (8, 10, [shade(0x802080, 1 + k / 12) for k in range(10)]),        # MP loss digits
    6066: (20, 10, [0xE0E0E0, 0xB0B0B0]),                                   # "miss" pop-up
    6067: (10, 10, [shade(0x60A020, f) for f in (0.8, 1, 1.2)]),            # poison icon
    6068: (10, 10, [shade(0xA060C0, f) for f in (0.8, 1, 1.2)]),            # confusion icon
    6100: (120, 120, [0x4070C0]), 6101: (120, 120, [0x40A060]), 6103: (120, 120, [0xC06040]),  # intro pictures
    6104: (8, 8, [shade(0xF0C040, f) for f in (1, 0.85, 0.7, 0.85)]),      # target pointers
    6105: (8, 8, [shade(0xF0C040, f) for f in (1, 0.85, 0.7, 0.85)]),
}
for k, (w, h, frames) in OTHER.items():
    put_img(k, img(w, h, frames, 10 if len(frames) > 10 else None))


# ---------------------------------------------------------------- 8. scenes (GameScreen.loadScene, no overlay layer)
def scene(tileset, rows, legend, save, blocked, entry, events, rate, encounters):
    ground = bytes(legend[ch][0] for r in rows for ch in r)
    attr = bytes(legend[ch][1] for r in rows for ch in r)
    assert all(len(r) == len(rows[0]) for r in rows)
    return (i16(tileset) + i16(len(rows[0])) + i16(len(rows)) + ground + attr + bln(save) + rstr(blocked)
            + rstr(entry) + i16(len(events)) + b''.join(i16(c) + i16(r) + rstr(s) for c, r, s in events)
            + u8(rate) + rstr(encounters))


VILLAGE = ['####################',
           '#.HHHH..HHHHHHHh...#',
           '#.HHHH..HHHHHHHh...#',
           '#..............h.L.#',
           '#..............h...#',
           '#..............h...#',
           '#..............h...#',
           '#==============g===x',
           '#..............h...#',
           '#..............h...#',
           '#.~~~..........h...#',
           '#.~~~..........h.*.#',
           '#.~~~..........h...#',
           '#..............h...#',
           '#..............h...#',
           '####################']
CAVE = ['####################',
        '#...........#......#',
        '#...........#......#',
        '#.......#...#......#',
        '#.......#...#......#',
        '#.......#...#......#',
        '#...........#......#',
        '#...........#......#',
        'x...........D......#',
        '#...........#......#',
        '#...........#......#',
        '#...........#......#',
        '#.~~~.......#.##...#',
        '#.~~~.......#......#',
        '#...........#......#',
        '####################']
put('/scene/1.sce', scene(1, VILLAGE, {'#': (13, 8), 'H': (3, 8), 'h': (10, 8), 'g': (9, 8), '.': (1, 0),
                                       '=': (2, 0), '~': (4, 9), 'L': (6, 0), '*': (7, 0), 'x': (2, 0)},
                          True, '17 3;', 'trigger 2;',
                          [(17, 3, 'trigger 26;'), (8, 14, 'trigger 27;'), (17, 11, 'trigger 28;'),
                           (19, 7, 'trigger 29;')], 0, ''))
put('/scene/2.sce', scene(1, CAVE, {'#': (12, 8), '.': (8, 0), '~': (4, 9), 'D': (11, 8), 'x': (8, 0)},
                          False, '', 'trigger 4;',
                          [(0, 8, 'trigger 37;'), (11, 8, 'trigger 35;'), (3, 11, 'trigger 38;')], 8,
                          'fight 1 0 2 1 5;fight 1 0 2 2 5 5;fight 1 0 2 2 3 5;'))


# ---------------------------------------------------------------- 9. /audio: one-note Standard MIDI files
def midi(note):
    track = bytes([0x00, 0xC0, 0x00, 0x00, 0x90, note, 0x60, 0x60, 0x80, note, 0x40, 0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# 0 title, 1 boss/special battle, 2 ordinary battle, 3 victory, 4 village, 5 cave, 6 chime, 7 musician's tune
for n, note in enumerate([60, 62, 64, 67, 65, 57, 84, 72]):
    put('/audio/%d.mid' % n, midi(note))

if __name__ == '__main__':
    for path, size in WRITTEN:
        print('%7d  %s' % (size, path))
    print('%d files, %d bytes, under %s' % (len(WRITTEN), sum(s for _, s in WRITTEN), ROOT))
