package unnamed;

import controller.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightScene {

    public static Image[] fightImages = null;
    public static Image[] menuImages = null;
    // Index into heroes of the hero that is acting or shown in the status bar
    public static int selectedHero = 0;
    public static int selectedEnemy = 0;
    public static int savedHero = 0;
    public static BattleHero[] heroes = null;
    public static AnimationSprite[] monsters = null;
    public static AnimationPlayer effect = null;
    public static AnimationPlayer cursorEffect = null;
    // Battle phase: 0 = choose hero, 1 = command menu, 2 = choose enemy, 3 = melee animation,
    // 4 = message box, 6 = skill/item list, 7 = choose ally, 8 = effect playing, 9 = choose skill target,
    // 10 = skill damage, 13 = enemy vanishing, 14 = victory results, 15 = escape, 16 = game over
    public static int state = 0;
    public static int returnState = 0;
    // bit0: effect over the enemy, bit1: effect over the hero, bit2: black backdrop
    public static byte effectFlags = 0;
    // Low 16 bits count the rounds, bit 16 is set during the enemies' turn
    public static int turnCounter = 0;
    public static int subState = 0;
    public static int frameTimer = 0;
    public static int itemIndex = 0;
    public static int pageOffset = 0;
    // Text of the message box
    public static String message = "";
    public static int selectedItem = 0;
    public static int itemType = 0;
    public static int[] listIndices = null;
    public static int dirY = 0;
    public static int dirX = 0;
    public static int skillPhase = 0;
    public static int targetType = 0;
    public static int targetIndex = 0;
    public static int skillId = 0;
    public static int skillIndex = 0;
    // Screen flash state: -1 = off, 0 = red, 1 = pause, 2 = white
    public static int flashState = -1;
    public static int resultPhase = 0;
    // Wrapped description lines shown below the skill/item list
    public static Vector messageLines = new Vector();
    public static byte damageMultiplier = 1;
    public static boolean effectFinished = false;
    public static boolean enemyTurn = false;
    public static boolean showDamage = false;
    public static boolean canEscape = false;
    // Pairs of (sprite id, monster kind) for the monsters of this battle
    public static byte[] enemyTypes = null;
    public static short totalExp = 0;
    public static short totalGold = 0;
    // Each drop: [0] quality (number of bonuses), [1] item id, [2..3] bonus bits
    public static short[][] drops = null;
    public static byte[] shuffleOrder = new byte[] {1, 2, 3, 4};
    public static int startX = 0;
    public static int startY = 0;
    public static int moveOffset = 0;
    // Command menu cursor: 0 attack, 1 defend, 2 skills, 3 special moves, 4 shop, 5 medicine
    public static int menuCursor = 0;
    public static int flashIndex = 0;
    public static short[] menuPositions = new short[] {60, 72, 155, 72, 133, 32, 80, 32, 83, 113, 137, 113};
    public static byte[] menuNavTable = new byte[] {3, 4, 1, 1, 2, 5, 0, 0, 5, 5, 3, 1, 4, 4, 0, 2, 3, 3, 0, 5, 2, 2, 4, 1};
    public static int[] screenBuffer = null;
    public static boolean randomBattle = true;
    // Rise of the floating numbers per frame
    public static byte[] bounceOffsets = new byte[] {8, 16, 24, 32, 28, 30, 27};
    // Per skill animation: x and y offset, then the frames on which the screen flashes
    public static short[][] skillFrames = new short[][] {{30, -86, 6}, {98, -114, 5}, {105, -130, 1}, {47, -10, 1}, {68, -86, 1, 4}, {-45, -65, 3}, {0, 0, 4}, {26, -68, 6}, {115, -4, 3}, {27, -109, 10}, {-46, 2, 4}, {17, 63, 3}};


    /** 初始化战斗 */
    public static void initBattle() {

        fightImages = new Image[18];
        fightImages[0] = MathUtil.loadImage("/fight/fight11.png");
        ScreenHolder.mapGraphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        ScreenHolder.mapGraphics.drawImage(fightImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        fightImages[0] = null;
        fightImages[2] = MathUtil.loadImage("/fight/ui1.png");
        fightImages[3] = MathUtil.loadImage("/fight/ui10.png");
        fightImages[5] = MathUtil.loadImage("/fight/person1.png");
        fightImages[6] = MathUtil.loadImage("/fight/person2.png");
        fightImages[7] = MathUtil.loadImage("/fight/person3.png");
        fightImages[8] = MathUtil.loadImage("/fight/selectBack.png");
        fightImages[9] = MathUtil.loadImage("/fight/selectText.png");
        fightImages[10] = MathUtil.loadImage("/fight/selectIcon.png");
        fightImages[11] = MathUtil.loadImage("/fight/bloodLine.png");
        fightImages[12] = MathUtil.loadImage("/fight/fightHP.png");
        fightImages[13] = MathUtil.loadImage("/fight/fightMP.png");
        fightImages[14] = MathUtil.loadImage("/fight/dodge.png");
        fightImages[15] = MathUtil.loadImage("/fight/fightHP+.png");
        fightImages[16] = MathUtil.loadImage("/fight/baoji.png");
        fightImages[17] = MathUtil.loadImage("/fight/number.png");
        menuImages = new Image[5];
        menuImages[0] = MathUtil.loadImage("/gamemenu/border0.png");
        menuImages[1] = MathUtil.loadImage("/gamemenu/border1.png");
        menuImages[2] = MathUtil.loadImage("/gamemenu/border2.png");
        menuImages[3] = MathUtil.loadImage("/gamemenu/border3.png");
        menuImages[4] = MathUtil.loadImage("/gamemenu/menuBack.png");
        heroes = new BattleHero[GameScreen.partySize];
        int heroCount = 0;
        int dropCount = 0;
        for(int heroId = 0; heroId != -1; heroId = GameScreen.heroes[heroId].nextId) {
            heroes[heroCount] = new BattleHero("hero10" + heroId, 0);
            heroes[heroCount].setSequence(0);
            heroes[heroCount].id = heroId;
            ++heroCount;
        }
        switch (GameScreen.partySize) {
            case 1:
                heroes[0].posX = 202;
                heroes[0].posY = 232;
                break;
            case 2:
                heroes[0].posX = 165;
                heroes[0].posY = 245;
                heroes[1].posX = 215;
                heroes[1].posY = 205;
                break;
            case 3:
                heroes[0].posX = 215;
                heroes[0].posY = 205;
                heroes[1].posX = 202;
                heroes[1].posY = 232;
                heroes[2].posX = 165;
                heroes[2].posY = 245;
        }
        int enemyCount;
        if(randomBattle) {
            int roll = MathUtil.randomInt(100);
            int bugbearCount = roll < 10 ? 1 : (roll < 30 ? 2 : 3);
            int typeCount = ScriptSystem.elementData.length / 3;
            enemyTypes = new byte[enemyCount = bugbearCount * 2];
            for(int i = 0; i < enemyCount; i += 2) {
                int pick = MathUtil.randomInt(typeCount);
                enemyTypes[i] = ScriptSystem.elementData[pick * 3];
                enemyTypes[i + 1] = ScriptSystem.elementData[pick * 3 + 1];
                if(MathUtil.randomInt(100) < ScriptSystem.elementData[pick * 3 + 2])
                    ++dropCount;
            }
            generateDrops(dropCount);
            monsters = new AnimationSprite[enemyCount / 2];
        } else {
            enemyCount = enemyTypes.length;
        }
        totalExp = 0;
        totalGold = 0;
        int pairIndex = 0;
        int monsterIndex = 0;
        while(pairIndex < enemyCount) {
            byte spriteId = enemyTypes[pairIndex];
            monsters[monsterIndex] = new AnimationSprite("fight/bugbear" + spriteId, 0);
            monsters[monsterIndex].setSequence(0);
            byte kind = enemyTypes[pairIndex + 1];
            totalExp += GameScreen.bugbearTable[kind][8];
            totalGold += GameScreen.bugbearTable[kind][9];
            System.arraycopy(GameScreen.bugbearTable[kind], 0, monsters[monsterIndex].stats, 0, 8);
            monsters[monsterIndex].stats[8] = GameScreen.bugbearTable[kind][0];
            pairIndex += 2;
            ++monsterIndex;
            continue;
        }
        switch (enemyCount / 2) {
            case 1:
                monsters[0].posX = 57;
                monsters[0].posY = 154;
                break;
            case 2:
                monsters[0].posX = 99;
                monsters[0].posY = 143;
                monsters[1].posX = 28;
                monsters[1].posY = 183;
                break;
            case 3:
                monsters[0].posX = 99;
                monsters[0].posY = 143;
                monsters[1].posX = 57;
                monsters[1].posY = 154;
                monsters[2].posX = 28;
                monsters[2].posY = 183;
        }
        GameState.soundPlayer.soundName = "9.mid";
        if(GameState.soundOn) {
            GameState.soundPlayer.stop();
            GameState.soundPlayer.prepare(0, -'\u0001');
            GameState.soundPlayer.play();
        }
        for(int i = 0; i < heroes.length; ++i) {
            heroes[i].pendingHeal = 0;
            heroes[i].heal();
        }
        cursorEffect = new AnimationPlayer("point", 0);
        cursorEffect.setSequence(0);

        selectedHero = 0;
        turnCounter = 1;
    }

    private static void generateDrops(int dropTotal) {

        drops = new short[dropTotal][4];

        for(int d = 0; d < dropTotal; ++d) {
            // Shuffle the order in which bonuses are granted
            for(int s = 3; s > 0; --s) {
                int pos = MathUtil.randomInt(3);
                byte tmp = shuffleOrder[pos];
                shuffleOrder[pos] = shuffleOrder[s];
                shuffleOrder[s] = tmp;
            }

            drops[d][1] = (short)ScriptSystem.elementIds[MathUtil.randomInt(ScriptSystem.elementIds.length)];

            if((GameScreen.expressionTable[drops[d][1]][0] & 255) <= 6
                    && (GameScreen.expressionTable[drops[d][1]][0] & 255) >= 0) {
                int roll;
                drops[d][0] = (short) ((roll = MathUtil.randomInt(100)) < 10 ? 1 :
                        (roll < 20 ? 2 :
                                (roll < 30 ? 3 :
                                        (roll < 40 ? 4 : 0))));

                for(int bonus = 0; bonus < drops[d][0]; ++bonus) {
                    if(shuffleOrder[bonus] == 1) {
                        drops[d][2] |= 2048;
                    } else if(shuffleOrder[bonus] == 2) {
                        drops[d][2] |= 5;
                    } else if(shuffleOrder[bonus] == 3) {
                        drops[d][3] |= 1536;
                    } else if(shuffleOrder[bonus] == 4) {
                        drops[d][3] |= 3;
                    }
                }
            } else if(GameScreen.expressionTable[drops[d][1]][0] >> 8 < 0) {
                drops[d][0] = 1;
            }
        }
    }

    public static final void releaseBattle() {
        selectedHero = 0;
        selectedEnemy = 0;
        state = 0;
        returnState = 0;
        turnCounter = 0;
        subState = 0;
        frameTimer = 0;
        itemIndex = 0;
        pageOffset = 0;
        message = "";
        selectedItem = 0;
        itemType = 0;
        listIndices = null;
        dirY = 0;
        dirX = 0;
        skillPhase = 0;
        targetType = 0;
        targetIndex = 0;
        skillId = 0;
        damageMultiplier = 1;
        effectFinished = false;
        skillIndex = 0;
        enemyTurn = false;
        showDamage = false;
        totalExp = 0;
        totalGold = 0;
        drops = null;

        for(int i = 0; fightImages != null && i < fightImages.length; ++i) {
            fightImages[i] = null;
        }

        fightImages = null;

        for(int i = 0; menuImages != null && i < menuImages.length; ++i) {
            menuImages[i] = null;
        }

        menuImages = null;

        for(int i = 0; heroes != null && i < heroes.length; ++i) {
            if(heroes[i] != null && !heroes[i].enabled) {
                heroes[i].pendingHeal = 1;
                heroes[i].heal();
            }
        }

        for(int i = 0; heroes != null && i < heroes.length; ++i) {
            heroes[i].release();
            heroes[i] = null;
        }

        heroes = null;

        for(int i = 0; monsters != null && i < monsters.length; ++i) {
            monsters[i].release();
            monsters[i] = null;
        }

        monsters = null;
        if(effect != null) {
            effect.release();
            effect = null;
        }
        if(cursorEffect != null) {
            cursorEffect.release();
            cursorEffect = null;
        }
        messageLines.removeAllElements();
        screenBuffer = null;
        GameState.soundPlayer.stop();
    }

    public static final void handleKey(int key) {
        if(enemyTurn) return;
        stateSwitch:
        switch (state) {
            case 0:
                switch (key) {
                    case -5:
                        menuCursor = 0;
                        state = 1;
                        return;
                    case -4:
                    case -1:
                        for(int i = 0; i < heroes.length; ++i) {
                            --selectedHero;
                            selectedHero = selectedHero < 0 ? heroes.length - 1 : selectedHero;
                            if(heroes[selectedHero].enabled && !heroes[selectedHero].hasActed) {
                                break stateSwitch;
                            }
                        }

                        return;
                    case -3:
                    case -2:
                        for(int i = 0; i < heroes.length; ++i) {
                            ++selectedHero;
                            selectedHero = selectedHero < heroes.length ? selectedHero : 0;
                            if(heroes[selectedHero].enabled && !heroes[selectedHero].hasActed) {
                                break stateSwitch;
                            }
                        }

                        return;
                }
                return;
            case 1:
                switch (key) {
                    case -7:
                        state = 0;
                        break;
                    case -5:
                        if(menuCursor == 0) {
                            int monsterIndex = monsters.length - 1;
                            while(true) {
                                if(monsters[monsterIndex].enabled) {
                                    selectedEnemy = monsterIndex;
                                    cursorEffect.setSequence(1);
                                    returnState = state;
                                    state = 2;
                                    return;
                                }
                                --monsterIndex;
                            }
                        }
                        if(menuCursor == 1) {
                            heroes[selectedHero].setSequence(6);
                            heroes[selectedHero].defending = true;
                            if(selectNextActor()) {
                                cursorEffect.setSequence(0);
                                state = 0;
                            }
                        } else if(menuCursor == 2
                                || menuCursor == 4
                                || menuCursor == 5) {
                            switch (menuCursor) {
                                case 2: {
                                    itemIndex = 0;
                                    messageLines.removeAllElements();
                                    int heroId = heroes[selectedHero].id;
                                    skillId = GameScreen.heroes[heroId].skillIds[GameScreen.heroes[heroId].skillIds[7] >> 4];
                                    if(skillId != -1) {
                                        skillId = GameScreen.heroes[heroId].getSkillId(skillId) + GameScreen.heroes[heroId].getSkillLevel(skillId);
                                        String skillName = GameScreen.skillNames[skillId];
                                        MathUtil.wrapText(messageLines, skillName, 160, 0);
                                    }
                                    break;
                                }
                                case 4: {
                                    listIndices = null;
                                    listIndices = new int[8];
                                    int itemId = 65;
                                    int slot = 0;
                                    while(slot < 8) {
                                        listIndices[slot] = itemId;
                                        ++slot;
                                        ++itemId;
                                    }
                                    selectedItem = listIndices[0];
                                    messageLines.removeAllElements();
                                    MathUtil.wrapText(messageLines, GameScreen.expressionNames[selectedItem][1], 160, 0);
                                    break;
                                }
                                case 5:
                                    if(GameMenu.medicineRowCount != 0) {
                                        listIndices = null;
                                        listIndices = new int[GameMenu.medicineRowCount];
                                        int slot = 0;

                                        for(int itemRow = 0; itemRow < GameMenu.itemCount; ++itemRow) {
                                            if((GameScreen.expressionTable[GameMenu.items[itemRow][1] & 255][0] >> 8 & 8) != 0) {
                                                listIndices[slot] = itemRow;
                                                ++slot;
                                            }
                                        }

                                        selectedItem = GameMenu.items[listIndices[0]][1] & 255;
                                        messageLines.removeAllElements();
                                        MathUtil.wrapText(messageLines, GameScreen.expressionNames[selectedItem][1], 160, 0);
                                        break;
                                    }

                                    message = "无任何药品";
                                    returnState = state;
                                    state = 4;
                                    return;
                            }

                            itemIndex = 0;
                            pageOffset = 0;
                            state = 6;
                        } else if(menuCursor == 3) {
                            message = "还不会任何绝技";
                            returnState = state;
                            state = 4;
                        }
                        break;
                    case -4:
                        menuCursor = menuNavTable[menuCursor * 4 + 3];
                        break stateSwitch;
                    case -3:
                        menuCursor = menuNavTable[menuCursor * 4 + 2];
                        break stateSwitch;
                    case -2:
                        menuCursor = menuNavTable[menuCursor * 4 + 1];
                        break stateSwitch;
                    case -1:
                        menuCursor = menuNavTable[menuCursor * 4];
                        break stateSwitch;
                }
                return;
            case 2:
                switch (key) {
                    case -7:
                        cursorEffect.setSequence(0);
                        state = returnState;
                        return;
                    case -5:
                        targetType = 0;
                        moveOffset = 0;
                        startX = heroes[selectedHero].posX;
                        startY = heroes[selectedHero].posY;
                        int dx = heroes[selectedHero].posX - monsters[selectedEnemy].posX - 20;
                        int dy = heroes[selectedHero].posY - monsters[selectedEnemy].posY - 20;
                        int dist = (dx * dx + dy * dy) * 10000;
                        dirX = dx * 10000000 / MathUtil.squareRoot(dist);
                        dirY = dy * 10000000 / MathUtil.squareRoot(dist);
                        damageMultiplier = 1;
                        if(MathUtil.randomInt(100) < monsters[selectedEnemy].stats[4]) {
                            monsters[selectedEnemy].pendingDamage = 0;
                            monsters[selectedEnemy].dodged = true;
                        } else {
                            if(MathUtil.randomInt(100) < GameScreen.heroes[heroes[selectedHero].id].totalMagicAttack)
                                damageMultiplier = 2;
                            int maxAttack = GameScreen.heroes[heroes[selectedHero].id].totalAttack;
                            int minAttack = GameScreen.heroes[heroes[selectedHero].id].totalDefense;
                            monsters[selectedEnemy].pendingDamage = Math.max(0, minAttack + MathUtil.randomInt(maxAttack - minAttack) - monsters[selectedEnemy].stats[2]) * damageMultiplier;
                        }
                        frameTimer = 0;
                        heroes[selectedHero].pendingExp += monsters[selectedEnemy].pendingDamage;
                        subState = 0;
                        state = 3;
                        return;
                    case -4:
                    case -1:
                        do {
                            selectedEnemy = --selectedEnemy < 0 ? monsters.length - 1 : selectedEnemy;
                        } while(!monsters[selectedEnemy].enabled);

                        break stateSwitch;
                    case -3:
                    case -2:
                        do {
                            ++selectedEnemy;
                            selectedEnemy = selectedEnemy < monsters.length ? selectedEnemy : 0;
                        } while(!monsters[selectedEnemy].enabled);

                        break stateSwitch;
                }

                return;
            case 4:
                state = returnState;
                return;
            case 6:
                if(key == -7) {
                    state = 1;
                    return;
                }

                switch (menuCursor) {
                    case 2:
                        switch (key) {
                            case -5:
                                if(heroes[selectedHero].getMp() >= GameScreen.skillTable[skillId][2]) {
                                    int monsterIndex = monsters.length - 1;
                                    while(true) {
                                        if(monsters[monsterIndex].enabled) {
                                            selectedEnemy = monsterIndex;
                                            cursorEffect.setSequence(1);
                                            targetType = GameScreen.skillTable[skillId][0];
                                            state = 9;
                                            return;
                                        }
                                        --monsterIndex;
                                    }
                                } else {
                                    message = "内力不足";
                                    returnState = state;
                                    state = 4;
                                    return;
                                }
                            case -2:
                            case -1:
                                messageLines.removeAllElements();
                                int heroId = heroes[selectedHero].id;
                                int lastSlot = (GameScreen.heroes[heroId].skillIds[7] & 15) - 1;
                                if(key == -1) {
                                    --itemIndex;
                                    itemIndex = itemIndex < 0 ? lastSlot : itemIndex;
                                }
                                if(key == -2) {
                                    itemIndex = ++itemIndex > lastSlot ? 0 : itemIndex;
                                }
                                skillId = GameScreen.heroes[heroId].skillIds[(GameScreen.heroes[heroId].skillIds[7] >> 4) + itemIndex];
                                if(skillId != -1) {
                                    skillId = GameScreen.heroes[heroId].getSkillId(skillId) + GameScreen.heroes[heroId].getSkillLevel(skillId);
                                    String skillName = GameScreen.skillNames[skillId];
                                    MathUtil.wrapText(messageLines, skillName, 160, 0);
                                    return;
                                }
                        }

                        break stateSwitch;
                    case 4:
                    case 5:
                        if(key == -5) {
                            if(menuCursor == 4) {
                                if(GameScreen.expressionTable[selectedItem][1] <= GameMenu.gold) {
                                    message = "购买成功";
                                    GameMenu.addItem(selectedItem, 0, 0, 0);
                                    GameMenu.gold -= GameScreen.expressionTable[selectedItem][1];
                                } else {
                                    message = "金钱不足";
                                }

                                returnState = state;
                                state = 4;
                                return;
                            }

                            savedHero = selectedHero;
                            itemType = GameScreen.expressionTable[selectedItem][0] >> 8;
                            if((itemType & 16) != 0) {
                                int target;
                                targetType = -1;

                                switch (itemType & 7) {
                                    case 0:
                                        if(canEscape) {
                                            target = 100;
                                            targetType = target;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        targetType = 1;
                                        target = -1;

                                        for(int i = 0; i < heroes.length; ++i) {
                                            if(heroes[i] != null && (
                                                    (itemType & 7) == 1 && heroes[i].ailment > 0
                                                            || (itemType & 7) == 2 && heroes[i].ailment == 1
                                                            || (itemType & 7) == 4 && heroes[i].ailment == 2)) {
                                                target = 1;
                                                break;
                                            }
                                        }

                                        targetType = target;
                                }

                                if(targetType == -1) {
                                    message = "无法使用";
                                    returnState = state;
                                    state = 4;
                                    return;
                                }
                            } else if((itemType & 32) != 0) {
                                for(int i = 0; i < heroes.length; ++i) {
                                    if(heroes[i] != null && !heroes[i].enabled) {
                                        heroes[i].pendingHeal = GameScreen.heroes[heroes[i].id].totalMaxHp * GameScreen.expressionTable[selectedItem][2] / 100 + GameScreen.expressionTable[selectedItem][3];
                                        targetType = 0;
                                        targetIndex = i;
                                        selectedHero = i;
                                        state = 7;
                                        return;
                                    }
                                }

                                message = "无法使用";
                                returnState = state;
                                state = 4;
                                return;
                            } else {
                                targetType = (itemType & 64) != 0 ? 1 : 2;
                            }

                            targetIndex = selectedHero;
                            cursorEffect.setSequence(0);
                            state = 7;
                            return;
                        } else {
                            if(key == -1) {
                                --itemIndex;
                                if(itemIndex < 0) {
                                    itemIndex = 0;
                                    if(pageOffset > 0) {
                                        --pageOffset;
                                    }
                                }
                            } else if(key == -2) {
                                itemIndex += itemIndex + 1 >= listIndices.length ? 0 : 1;
                                if(itemIndex > 3) {
                                    itemIndex = 3;
                                    if(pageOffset + 4 < listIndices.length) {
                                        ++pageOffset;
                                    }
                                }
                            }

                            messageLines.removeAllElements();
                            selectedItem = menuCursor == 4 ? listIndices[pageOffset + itemIndex] : GameMenu.items[listIndices[pageOffset + itemIndex]][1] & 255;
                            MathUtil.wrapText(messageLines, GameScreen.expressionNames[selectedItem][1], 160, 0);
                        }
                }

                return;
            case 7:
                if(key == -7) {
                    selectedHero = savedHero;
                    state = 6;
                    return;
                }

                if(key == -5) {
                    selectedHero = savedHero;
                    if((itemType & 64) != 0) {
                        for(int i = 0; i < heroes.length; ++i) {
                            if(heroes[i].enabled) {
                                int mode;
                                if((mode = GameScreen.expressionTable[selectedItem][0] >> 8 & 7) == 0) {
                                    int maxHp = GameScreen.heroes[heroes[i].id].totalMaxHp;
                                    heroes[i].pendingHeal = maxHp * GameScreen.expressionTable[selectedItem][2] / 100 + GameScreen.expressionTable[selectedItem][3];
                                } else if(mode == 1) {
                                    int maxMp = GameScreen.heroes[heroes[i].id].totalMaxMp;
                                    heroes[i].pendingMpRestore = maxMp * GameScreen.expressionTable[selectedItem][2] / 100 + GameScreen.expressionTable[selectedItem][3];
                                } else if(mode == 2) {
                                    heroes[i].pendingHeal = GameScreen.heroes[heroes[i].id].totalMaxHp - GameScreen.heroes[heroes[i].id].curHp;
                                    heroes[i].pendingMpRestore = GameScreen.heroes[heroes[i].id].totalMaxMp - GameScreen.heroes[heroes[i].id].curMp;
                                }
                            }
                        }
                    } else {
                        int mode;
                        if((mode = GameScreen.expressionTable[selectedItem][0] >> 8 & 7) == 0) {
                            int maxHp = GameScreen.heroes[heroes[targetIndex].id].totalMaxHp;
                            heroes[targetIndex].pendingHeal = maxHp * GameScreen.expressionTable[selectedItem][2] / 100 + GameScreen.expressionTable[selectedItem][3];
                        } else if(mode == 1) {
                            int maxMp = GameScreen.heroes[heroes[targetIndex].id].totalMaxMp;
                            heroes[targetIndex].pendingMpRestore = maxMp * GameScreen.expressionTable[selectedItem][2] / 100 + GameScreen.expressionTable[selectedItem][3];
                        } else if(mode == 2) {
                            heroes[targetIndex].pendingHeal = GameScreen.heroes[heroes[targetIndex].id].totalMaxHp - GameScreen.heroes[heroes[targetIndex].id].curHp;
                            heroes[targetIndex].pendingMpRestore = GameScreen.heroes[heroes[targetIndex].id].totalMaxMp - GameScreen.heroes[heroes[targetIndex].id].curMp;
                        }
                    }

                    GameMenu.removeItem(listIndices[pageOffset + itemIndex]);
                    effect = new AnimationPlayer("skill/skill02", 0);
                    effectFlags |= 2;
                    heroes[selectedHero].setSequence(12);
                    frameTimer = 0;
                    skillPhase = 0;
                    state = 8;
                    return;
                }

                if(targetType == 0) {
                    do {
                        --targetIndex;
                        targetIndex = targetIndex < 0 ? heroes.length - 1 : targetIndex;
                    } while(heroes[targetIndex].enabled);

                    return;
                }

                if(targetType == 2) {
                    switch (key) {
                        case -4:
                        case -1:
                            do {
                                --targetIndex;
                                targetIndex = targetIndex < 0 ? heroes.length - 1 : targetIndex;
                                selectedHero = targetIndex;
                            } while(!heroes[targetIndex].enabled);

                            break stateSwitch;
                        case -3:
                        case -2:
                            do {
                                ++targetIndex;
                                targetIndex = targetIndex >= heroes.length ? 0 : targetIndex;
                                selectedHero = targetIndex;
                            } while(!heroes[targetIndex].enabled);
                    }
                }

                return;
            case 9:
                switch (key) {
                    case -7:
                        cursorEffect.setSequence(0);
                        state = 6;
                        return;
                    case -5:
                        flashState = -1;
                        flashIndex = 2;
                        int heroId = heroes[selectedHero].id;
                        byte skillByte = GameScreen.heroes[heroId].skillIds[(GameScreen.heroes[heroId].skillIds[7] >> 4) + itemIndex];
                        skillIndex = GameScreen.heroes[heroId].getSkillId(skillByte);
                        skillIndex = skillIndex - 90 >> 2;
                        heroes[selectedHero].setSequence(10);
                        heroes[selectedHero].pendingDamage = GameScreen.skillTable[skillId][2];
                        heroes[selectedHero].takeMpDamage();
                        damageMultiplier = 1;
                        if(MathUtil.randomInt(100) < GameScreen.heroes[heroes[selectedHero].id].totalMagicAttack)
                            damageMultiplier = 2;
                        int maxAttack = GameScreen.heroes[heroes[selectedHero].id].totalAttack;
                        int minAttack = GameScreen.heroes[heroes[selectedHero].id].totalDefense;
                        if(targetType == 8) {
                            for(int i = 0; i < monsters.length; ++i) {
                                if(monsters[i].enabled) {
                                    monsters[i].pendingDamage = Math.max(0, minAttack + MathUtil.randomInt(maxAttack - minAttack) - monsters[i].stats[2]) * GameScreen.skillTable[skillId][3] * damageMultiplier / 100;
                                    heroes[selectedHero].pendingExp += monsters[i].pendingDamage;
                                }
                            }
                        } else {
                            monsters[selectedEnemy].pendingDamage = Math.max(0, minAttack + MathUtil.randomInt(maxAttack - minAttack) - monsters[selectedEnemy].stats[2]) * GameScreen.skillTable[skillId][3] * damageMultiplier / 100;
                            heroes[selectedHero].pendingExp += monsters[selectedEnemy].pendingDamage;
                        }

                        effectFlags |= 6;
                        effect = new AnimationPlayer("skill/skill00", 0);
                        skillPhase = 1;
                        state = 8;
                        return;
                    case -4:
                    case -1:
                        do {
                            selectedEnemy = --selectedEnemy < 0 ? monsters.length - 1 : selectedEnemy;
                        } while(!monsters[selectedEnemy].enabled);

                        break stateSwitch;
                    case -3:
                    case -2:
                        do {
                            ++selectedEnemy;
                            selectedEnemy = selectedEnemy >= monsters.length ? 0 : selectedEnemy;
                        } while(!monsters[selectedEnemy].enabled);

                        break stateSwitch;
                }

                return;
            case 14:
                frameTimer = 100;
                return;
            case 16:
                if(key == -5) {
                    GameMIDlet.controller.changeScene(3);
                }
        }
    }

    public static final void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.drawImage(ScreenHolder.mapBuffer, 0, 0, 20);
        cursorEffect.nextFrame();

        switch (state) {
            case 0:
                cursorEffect.drawFrameAt(graphics, heroes[selectedHero].posX, heroes[selectedHero].posY);
                break;
            case 2:
            case 12:
                cursorEffect.drawFrameAt(graphics, monsters[selectedEnemy].posX, monsters[selectedEnemy].posY - 5);
                break;
            case 7:
                if(targetType != 1 && targetType != 100) {
                    cursorEffect.drawFrameAt(graphics, heroes[targetIndex].posX, heroes[targetIndex].posY);
                } else {
                    for(int i = 0; i < heroes.length; ++i) {
                        if(heroes[i].enabled) {
                            cursorEffect.drawFrameAt(graphics, heroes[i].posX, heroes[i].posY);
                        }
                    }
                }
                break;
            case 9:
                if(targetType == 8) {
                    for(int i = 0; i < monsters.length; ++i) {
                        if(monsters[i].enabled) {
                            cursorEffect.drawFrameAt(graphics, monsters[i].posX, monsters[i].posY - 5);
                        }
                    }
                } else {
                    cursorEffect.drawFrameAt(graphics, monsters[selectedEnemy].posX, monsters[selectedEnemy].posY - 5);
                }
        }
        if((effectFlags & 4) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        }
        for(int i = 0; i < monsters.length; ++i) {
            if(monsters[i].enabled) {
                monsters[i].drawFrame(graphics);
                int hpWidth = 32768 * monsters[i].stats[0] / monsters[i].stats[8] >> 10;
                MathUtil.drawTile(graphics, fightImages[11], 1, monsters[i].posX - 17, monsters[i].posY - 62, 32, 6);
                MathUtil.drawTile(graphics, fightImages[11], 0, monsters[i].posX - 17, monsters[i].posY - 62, hpWidth, 6);
            }
        }

        if((effectFlags & 1) != 0) {
            effect.drawFrameAt(graphics, monsters[selectedEnemy].posX, monsters[selectedEnemy].posY - 20);
        }
        int heroIndex;
        for(heroIndex = 0; heroIndex < heroes.length; ++heroIndex) {
            heroes[heroIndex].drawFrame(graphics);
        }
        if((effectFlags & 2) != 0) {
            effect.drawFrameAt(graphics, heroes[selectedHero].posX, heroes[selectedHero].posY - 50);
            effect.nextFrame();
        }
        int hpBar = GameScreen.heroes[heroes[selectedHero].id].curHp * 89088 / GameScreen.heroes[heroes[selectedHero].id].totalMaxHp >> 10;
        graphics.setClip(130, 270, 87, 19);
        graphics.setColor(8158332);
        graphics.fillRect(130, 270, 87, 19);
        graphics.setColor(16723245);
        graphics.fillRect(120, 270, hpBar, 19);
        MathUtil.drawTile(graphics, fightImages[3], 0, 120 + hpBar, 275, 10, 11);
        int mpBar = GameScreen.heroes[heroes[selectedHero].id].curMp * 89088 / GameScreen.heroes[heroes[selectedHero].id].totalMaxMp >> 10;
        graphics.setClip(150, 293, 87, 19);
        graphics.setColor(8158332);
        graphics.fillRect(150, 293, 87, 19);
        graphics.setColor(4915181);
        graphics.fillRect(140, 293, mpBar, 19);
        MathUtil.drawTile(graphics, fightImages[3], 1, 140 + mpBar, 300, 10, 11);
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.drawImage(fightImages[2], 0, GameState.screenHeight, 36);
        MathUtil.drawNumber(graphics, fightImages[17], GameScreen.heroes[heroes[selectedHero].id].curHp, 155, 265, 6, 7, false);
        MathUtil.drawFrame(graphics, fightImages[17], 10, 163, 265, 6, 7);
        MathUtil.drawNumber(graphics, fightImages[17], GameScreen.heroes[heroes[selectedHero].id].totalMaxHp, 165, 265, 6, 7, true);
        MathUtil.drawNumber(graphics, fightImages[17], GameScreen.heroes[heroes[selectedHero].id].curMp, 175, 290, 6, 7, false);
        MathUtil.drawFrame(graphics, fightImages[17], 10, 183, 290, 6, 7);
        MathUtil.drawNumber(graphics, fightImages[17], GameScreen.heroes[heroes[selectedHero].id].totalMaxMp, 185, 290, 6, 7, true);

        if(GameScreen.phase == 1) {
            return;
        }
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.drawImage(fightImages[5 + heroes[selectedHero].id], 0, GameState.screenHeight, 36);
        switch (state) {
            case 1:
                graphics.drawImage(fightImages[8], GameState.centerX, 88, 3);

                for(int i = 0; i < 6; ++i) {
                    MathUtil.drawTile(graphics, fightImages[9], 1, i, menuPositions[i * 2] + (GameState.screenWidth - 240 >> 1), menuPositions[i * 2 + 1], 28, 28);
                }

                MathUtil.drawFrame(graphics, fightImages[10], menuCursor, GameState.centerX - 13, 75, 26, 26);
                MathUtil.drawTile(graphics, fightImages[9], 0, menuCursor, menuPositions[menuCursor * 2] + (GameState.screenWidth - 240 >> 1), menuPositions[menuCursor * 2 + 1], 28, 28);
                break;
            case 4:
                MathUtil.drawPanel(graphics, 3612693, 7222802, 16774789, 10047029, GameState.centerX - 70, GameState.centerY - 5, 140, 30);
                graphics.setColor(16774789);
                graphics.drawString(message, GameState.centerX, GameState.centerY, 17);
                break;
            case 6:
                drawItemMenu(graphics);
                break;
            case 8:
                switch (skillPhase) {
                    case 0:
                        if(effectFlags != 0) {
                            if(effect.isFirstFrame()) {
                                effect.release();
                                effect = null;
                                effect = targetType == 0 ?
                                        new AnimationPlayer("skill/revive", 0) :
                                        new AnimationPlayer("skill/useDurg", 0);
                                frameTimer = -1;
                                heroes[selectedHero].setSequence(heroes[selectedHero].restSequence);
                                effectFlags = 0;
                            }
                            break;
                        }

                        int bounceIdx = frameTimer < bounceOffsets.length ? frameTimer : bounceOffsets.length - 1;
                        if(targetType != 1 && targetType != 100) {
                            if(targetType != 100) {
                                if(heroes[targetIndex].pendingHeal != 0) {
                                    MathUtil.drawNumber(graphics, fightImages[15], heroes[targetIndex].pendingHeal, heroes[targetIndex].posX, heroes[targetIndex].posY - 46 - bounceOffsets[bounceIdx], 10, 14, false);
                                }
                                if(heroes[targetIndex].pendingMpRestore != 0) {
                                    MathUtil.drawNumber(graphics, fightImages[13], heroes[targetIndex].pendingMpRestore, heroes[targetIndex].posX, heroes[targetIndex].posY - 46 - bounceOffsets[bounceIdx], 10, 14, false);
                                }
                            }

                            effect.drawFrameAt(graphics, heroes[targetIndex].posX, heroes[targetIndex].posY);
                        } else {
                            for(int i = 0; i < heroes.length; ++i) {
                                if(heroes[i].enabled) {
                                    if(targetType == 1) {
                                        if(heroes[i].pendingHeal != 0 && heroes[i].pendingMpRestore != 0) {
                                            MathUtil.drawNumber(graphics, fightImages[15], heroes[i].pendingHeal, heroes[i].posX - 10, heroes[i].posY - 46 - bounceOffsets[bounceIdx], 10, 14, false);
                                            MathUtil.drawNumber(graphics, fightImages[13], heroes[i].pendingMpRestore, heroes[i].posX - 10, heroes[i].posY - 50 - bounceOffsets[bounceIdx], 10, 14, true);
                                        } else {
                                            if(heroes[i].pendingHeal != 0) {
                                                MathUtil.drawNumber(graphics, fightImages[15], heroes[i].pendingHeal, heroes[i].posX, heroes[i].posY - 46 - bounceOffsets[bounceIdx], 10, 14, false);
                                            }
                                            if(heroes[i].pendingMpRestore != 0) {
                                                MathUtil.drawNumber(graphics, fightImages[13], heroes[i].pendingMpRestore, heroes[i].posX, heroes[i].posY - 46 - bounceOffsets[bounceIdx], 10, 14, false);
                                            }
                                        }
                                    }

                                    effect.drawFrameAt(graphics, heroes[i].posX, heroes[i].posY);
                                }
                            }
                        }
                        break;
                    case 1:
                        if(effectFlags != 0) {
                            if(effect.isFirstFrame()) {
                                effect.release();
                                effect = null;
                                effect = new AnimationPlayer("skill/skill" + skillIndex, 0);
                                frameTimer = -1;
                                effectFlags = 0;
                                heroes[selectedHero].setSequence(11);
                            }
                            break;
                        }
                        if(flashIndex > 0 && effect.frameIndex == skillFrames[skillIndex][flashIndex]) {
                            flashState = 0;
                        }
                        if(flashState >= 0) {
                            graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                            switch (flashState) {
                                case 0:
                                    graphics.setColor(16711680);
                                    graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                                    flashState = skillIndex == 0 ? 2 : 1;
                                    break;
                                case 1:
                                    ++flashState;
                                    break;
                                case 2:
                                    graphics.setColor(-1);
                                    graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                                    flashState = -1;
                                    ++flashIndex;
                                    flashIndex = flashIndex >= skillFrames[skillIndex].length ? 0 : flashIndex;
                            }
                        }
                        if(targetType == 8) {
                            if(skillIndex == 2) {
                                for(int i = 0; i < monsters.length; ++i) {
                                    if(monsters[i].enabled) {
                                        effect.drawFrameAt(graphics, monsters[i].posX + skillFrames[skillIndex][0], monsters[i].posY + skillFrames[skillIndex][1]);
                                    }
                                }
                            } else {
                                effect.drawFrameAt(graphics, GameState.centerX + skillFrames[skillIndex][0], GameState.centerY + skillFrames[skillIndex][1]);
                            }
                        } else {
                            effect.drawFrameAt(graphics, monsters[selectedEnemy].posX + skillFrames[skillIndex][0], monsters[selectedEnemy].posY + skillFrames[skillIndex][1]);
                        }
                        break;
                    case 2:
                        if(targetType == 1) {
                            for(int i = 0; i < heroes.length; ++i) {
                                effect.drawFrameAt(graphics, heroes[i].posX + skillFrames[skillIndex][0], heroes[i].posY + skillFrames[skillIndex][1]);
                            }
                        } else {
                            effect.drawFrameAt(graphics, heroes[selectedHero].posX + skillFrames[skillIndex][0], heroes[selectedHero].posY + skillFrames[skillIndex][1]);
                        }
                }

                break;
            case 13:
                if(targetType == 8) {
                    for(int i = 0; i < monsters.length; ++i) {
                        if(!monsters[i].enabled && !monsters[i].vanished) {
                            effect.drawFrameAt(graphics, monsters[i].posX, monsters[i].posY);
                        }
                    }
                } else {
                    effect.drawFrameAt(graphics, monsters[selectedEnemy].posX, monsters[selectedEnemy].posY);
                }
                effect.nextFrame();
                if(effect.isFirstFrame()) {
                    for(int i = 0; i < monsters.length; ++i) {
                        if(!monsters[i].enabled) {
                            monsters[i].vanished = true;
                        }
                    }

                    if(!allDefeated(0)) {
                        if(selectNextActor()) {
                            cursorEffect.setSequence(0);
                            state = 0;
                        }
                    } else {
                        for(int i = 0; i < heroes.length; ++i) {
                            if(heroes[i].enabled) {
                                heroes[i].addExp(totalExp);
                            }
                        }

                        for(int i = 0; i < drops.length; ++i) {
                            GameMenu.addItem(drops[i][1], drops[i][0], drops[i][2], drops[i][3]);
                        }

                        GameMenu.gold += totalGold;
                        frameTimer = 0;
                        resultPhase = 0;
                        state = 14;
                    }
                }
                break;
            case 14:
                switch (resultPhase) {
                    case 0:
                        MathUtil.drawPanel(graphics, 2499363, 2499363, 14531413, GameState.centerX - 100, GameState.centerY - 15, 200, 30);
                        graphics.setColor(16777215);
                        graphics.drawString("战斗胜利!!!", GameState.centerX, GameState.centerY - 10, 17);
                        if(frameTimer > 15) {
                            frameTimer = 0;
                            resultPhase = 1;
                        }
                        break;
                    case 1: {
                        int drawY = -(14 + drops.length * 10);
                        MathUtil.drawPanel(graphics, 3552563, 0, 12433828, GameState.centerX - 100, GameState.centerY + drawY - 28, 200, 30);
                        MathUtil.drawPanel(graphics, 3552563, 0, 7222802, GameState.centerX - 98, GameState.centerY + drawY - 26, 196, 26);
                        MathUtil.drawPanel(graphics, 3552563, 16246106, 10047029, GameState.centerX - 96, GameState.centerY + drawY - 24, 192, 22);
                        graphics.setColor(16771763);
                        graphics.drawString("获得物品", GameState.centerX, GameState.centerY + drawY - 23, 17);
                        MathUtil.drawPanel(graphics, 2499363, 2499363, 14531413, GameState.centerX - 100, GameState.centerY + drawY, 200, -(drawY << 1));
                        drawY += 4;
                        graphics.setColor(16369956);
                        graphics.drawString("金钱:  " + totalGold, GameState.centerX - 68, GameState.centerY + drawY, 20);
                        drawY += 20;
                        int i = 0;
                        while(i < drops.length) {
                            graphics.setColor(GameMenu.qualityColors[drops[i][0] & 255]);
                            graphics.drawString(GameScreen.expressionNames[drops[i][1] & 255][0], GameState.centerX - 68, GameState.centerY + drawY, 20);
                            ++i;
                            drawY += 20;
                        }
                        if(frameTimer > 60) {
                            frameTimer = 0;
                            resultPhase = 2;
                        }
                        break;
                    }
                    case 2: {
                        int drawY = -35;
                        MathUtil.drawPanel(graphics, 3552563, 0, 12433828, GameState.centerX - 100, GameState.centerY + drawY - 28, 200, 30);
                        MathUtil.drawPanel(graphics, 3552563, 0, 7222802, GameState.centerX - 98, GameState.centerY + drawY - 26, 196, 26);
                        MathUtil.drawPanel(graphics, 3552563, 16246106, 10047029, GameState.centerX - 96, GameState.centerY + drawY - 24, 192, 22);
                        graphics.setColor(16771763);
                        graphics.drawString("经验提升", GameState.centerX, GameState.centerY + drawY - 23, 17);
                        MathUtil.drawPanel(graphics, 2499363, 2499363, 14531413, GameState.centerX - 100, GameState.centerY + drawY, 200, 68);
                        drawY += 4;
                        graphics.setColor(16777215);
                        for(int i = 0; i < heroes.length; ++i) {
                            if(heroes[i].enabled && heroes[i].pendingExp != 0) {
                                graphics.setColor(16777215);
                                graphics.drawString(GameScreen.heroNames[heroes[i].id], GameState.centerX - 76, GameState.centerY + drawY, 20);
                                graphics.drawString("经验+", GameState.centerX, GameState.centerY + drawY, 17);
                                graphics.setColor(16369956);
                                graphics.drawString(Integer.toString(heroes[i].pendingExp), GameState.centerX + 60, GameState.centerY + drawY, 24);
                                drawY += 20;
                            }
                        }
                        if(frameTimer > 60) {
                            frameTimer = 0;
                            message = "";
                            resultPhase = 3;
                        }
                        break;
                    }
                    case 3:
                        if(message == "") {
                            boolean allDone = true;
                            message = "";
                            for(int i = 0; i < heroes.length; ++i) {
                                if(heroes[i].enabled && (heroes[i].levelUp() || heroes[i].learnSkill())) {
                                    frameTimer = 0;
                                    allDone = false;
                                    selectedHero = i;
                                    break;
                                }
                            }
                            if(allDone) {
                                frameTimer = 0;
                                state = -1;
                                GameScreen.transitionStep = 0;
                                if(!randomBattle) {
                                    randomBattle = true;
                                    GameScreen.transitionStep = 7;
                                }
                                GameScreen.inTransition = true;
                                return;
                            }
                        }
                        if(frameTimer > 15) {
                            frameTimer = 0;
                            message = "";
                            break;
                        }
                        MathUtil.drawPanel(graphics, 2499363, 2499363, 14531413, GameState.centerX - 100, GameState.centerY - 15, 200, 30);
                        graphics.setColor(16777215);
                        graphics.drawString(message, GameState.centerX, GameState.centerY - 10, 17);
                }
                break;
            case 15:
                boolean allGone = true;
                for(int i = 0; i < heroes.length; ++i) {
                    if(heroes[i].enabled) {
                        heroes[i].posX += 16;
                        if(heroes[i].posX < GameState.screenWidth) {
                            allGone = false;
                        }
                    }
                }
                if(allGone) {
                    frameTimer = 0;
                    state = 0;
                    GameScreen.transitionStep = 0;
                    GameScreen.inTransition = true;
                }
                break;
            case 16:
                graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                if((screenBuffer[heroIndex] >> 24 & 255) < 130) {
                    for(int i = 0; i < screenBuffer.length; ++i) {
                        screenBuffer[i] += 134217728;
                    }
                }
                for(int i = 0; i < GameState.screenHeight >> 4; ++i) {
                    graphics.drawRGB(screenBuffer, 0, GameState.screenWidth, 0, i << 4, GameState.screenWidth, 16, true);
                }
                graphics.drawImage(fightImages[1], GameState.centerX, GameState.centerY, 3);
        }
        if(showDamage) {
            int shake = 0;
            switch (frameTimer) {
                case 0:
                    shake = 5;
                    break;
                case 1:
                    shake = -8;
                    break;
                case 2:
                    shake = 8;
                    break;
                case 3:
                    shake = -8;
                    break;
                case 4:
                    shake = 3;
                    break;
                case 5:
                    shake = 0;
            }
            int bounceIdx = frameTimer < bounceOffsets.length ? frameTimer : bounceOffsets.length - 1;
            if(enemyTurn) {
                if(targetType != 1) {
                    if(heroes[selectedHero].dodged) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(fightImages[14], heroes[selectedHero].posX, heroes[selectedHero].posY - 48 - bounceOffsets[bounceIdx], 33);
                    } else if(damageMultiplier == 2) {
                        MathUtil.drawEffect(graphics, fightImages[16], heroes[selectedHero].pendingDamage, heroes[selectedHero].posX, heroes[selectedHero].posY - 80, 23, 33, 18);
                    } else {
                        MathUtil.drawNumber(graphics, fightImages[12], heroes[selectedHero].pendingDamage, heroes[selectedHero].posX, heroes[selectedHero].posY - 48 - bounceOffsets[bounceIdx], 10, 14, false);
                    }
                } else {
                    for(int i = 0; i < heroes.length; ++i) {
                        if(heroes[i].enabled) {
                            if(damageMultiplier == 2) {
                                MathUtil.drawEffect(graphics, fightImages[16], heroes[i].pendingDamage, heroes[i].posX, heroes[i].posY - 80, 23, 33, 18);
                            } else {
                                MathUtil.drawNumber(graphics, fightImages[12], heroes[i].pendingDamage, heroes[i].posX, heroes[i].posY - 48 - bounceOffsets[bounceIdx], 10, 14, false);
                            }
                        }
                    }
                }
            } else {
                if(targetType == 8) {
                    for(int i = 0; i < monsters.length; ++i) {
                        if(monsters[i].enabled) {
                            if(damageMultiplier == 2) {
                                MathUtil.drawEffect(graphics, fightImages[16], monsters[i].pendingDamage, monsters[i].posX, monsters[i].posY - 80, 23, 33, 18);
                            } else {
                                MathUtil.drawNumber(graphics, fightImages[12], monsters[i].pendingDamage, monsters[i].posX, monsters[i].posY - 48 - bounceOffsets[bounceIdx], 10, 14, false);
                            }
                            monsters[i].posX += shake;
                        }
                    }
                } else if(monsters[selectedEnemy].dodged) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(fightImages[14], monsters[selectedEnemy].posX, monsters[selectedEnemy].posY - 48 - bounceOffsets[bounceIdx], 33);
                } else {
                    if(damageMultiplier == 2) {
                        MathUtil.drawEffect(graphics, fightImages[16], monsters[selectedEnemy].pendingDamage, monsters[selectedEnemy].posX, monsters[selectedEnemy].posY - 80, 23, 33, 18);
                    } else {
                        MathUtil.drawNumber(graphics, fightImages[12], monsters[selectedEnemy].pendingDamage, monsters[selectedEnemy].posX, monsters[selectedEnemy].posY - 48 - bounceOffsets[bounceIdx], 10, 14, false);
                    }
                    monsters[selectedEnemy].posX += shake;
                }
            }
        }
    }

    private static boolean allDefeated(int side) {
        if(side == 0) {
            for(int i = 0; i < monsters.length; ++i) {
                if(monsters[i].enabled) {
                    return false;
                }
            }
        } else {
            for(int i = 0; i < heroes.length; ++i) {
                if(heroes[i].enabled) {
                    return false;
                }
            }
        }

        return true;
    }

    public static final void update() {
        if(ScriptSystem.params != null && (turnCounter & '\uffff') == ScriptSystem.params[0] && turnCounter >> 16 == ScriptSystem.params[1]) {
            ScriptSystem.params = null;
            GameScreen.phase = 1;
        } else {

            stateSwitch:
            switch (state) {
                case 0:
                case 2:
                    for(int i = 0; i < monsters.length; ++i) {
                        monsters[i].nextFrame();
                    }

                    for(int i = 0; i < heroes.length; ++i) {
                        heroes[i].nextFrame();
                    }

                    if(enemyTurn && ++frameTimer > 5) {
                        if(state == 0) {
                            if(targetType == -1) {
                                moveOffset = 0;
                                startX = monsters[selectedEnemy].posX;
                                startY = monsters[selectedEnemy].posY;
                                int dx = monsters[selectedEnemy].posX - heroes[selectedHero].posX + 20;
                                int dy = monsters[selectedEnemy].posY - heroes[selectedHero].posY + 20;
                                int dist = (dx * dx + dy * dy) * 10000;
                                dirX = dx * 10000000 / MathUtil.squareRoot(dist);
                                dirY = dy * 10000000 / MathUtil.squareRoot(dist);
                                subState = 4;
                                state = 3;
                            } else {
                                skillPhase = 2;
                                state = 8;
                            }
                        } else {
                            frameTimer = -1;
                            damageMultiplier = 1;
                            targetType = -1;
                            if(MathUtil.randomInt(100) < monsters[selectedEnemy].stats[3]) {
                                damageMultiplier = 2;
                            }
                            if(MathUtil.randomInt(100) < monsters[selectedEnemy].stats[5]) {
                                selectedHero = MathUtil.randomInt(heroes.length);

                                while(!heroes[selectedHero].enabled) {
                                    ++selectedHero;
                                    selectedHero = selectedHero >= heroes.length ? 0 : selectedHero;
                                }

                                if(MathUtil.randomInt(100) < GameScreen.heroes[heroes[selectedHero].id].totalMagicDefense) {
                                    heroes[selectedHero].pendingDamage = 0;
                                    heroes[selectedHero].dodged = true;
                                    heroes[selectedHero].defending = false;
                                } else {
                                    int rawDamage;
                                    int damage = (rawDamage = monsters[selectedEnemy].stats[1] - GameScreen.heroes[heroes[selectedHero].id].totalSpeed) < 0 ? 0 : rawDamage;
                                    heroes[selectedHero].pendingDamage = damage * damageMultiplier;
                                    if(heroes[selectedHero].defending) {
                                        heroes[selectedHero].pendingDamage >>= 1;
                                    }
                                }

                                cursorEffect.setSequence(1);
                                state = 0;
                            } else {
                                targetType = 1;
                                skillIndex = 6;
                                if(effect != null) {
                                    effect.release();
                                    effect = null;
                                }
                                effect = new AnimationPlayer("skill/skill" + skillIndex, 0);
                                monsters[selectedEnemy].posX += 20;
                                monsters[selectedEnemy].posY += 20;

                                for(int i = 0; i < heroes.length; ++i) {
                                    if(heroes[i].enabled) {
                                        int rawDamage;
                                        int damage = (rawDamage = monsters[selectedEnemy].stats[1] - GameScreen.heroes[heroes[i].id].totalSpeed) < 0 ? 0 : rawDamage;
                                        heroes[i].pendingDamage = damage * monsters[selectedEnemy].stats[7] * damageMultiplier / 100;
                                    }
                                }

                                cursorEffect.setSequence(1);
                                state = 0;
                            }
                        }
                    }
                    break;
                case 3:
                    switch (subState) {
                        case 0:
                            switch (frameTimer) {
                                case 0:
                                    heroes[selectedHero].setSequence(1);
                                    break;
                                case 1:
                                    heroes[selectedHero].posX -= heroes[selectedHero].posX - (monsters[selectedEnemy].posX + 30) >> 1;
                                    heroes[selectedHero].posY -= heroes[selectedHero].posY - monsters[selectedEnemy].posY >> 1;
                                    heroes[selectedHero].setSequence(2);
                                    break;
                                case 2:
                                    heroes[selectedHero].posX = monsters[selectedEnemy].posX + 30;
                                    heroes[selectedHero].posY = monsters[selectedEnemy].posY;
                                    break;
                                case 3:
                                    effectFlags |= 1;
                                    effect = new AnimationPlayer("skill/skill01", 0);
                                    heroes[selectedHero].setSequence(3);
                                    subState = 1;
                            }
                            break stateSwitch;
                        case 1:
                            effect.nextFrame();
                            heroes[selectedHero].nextFrame();
                            if(heroes[selectedHero].isLastFrame()) {
                                frameTimer = -1;
                                effect.release();
                                effect = null;
                                effectFlags = (byte)(effectFlags & 0);
                                subState = 3;
                            }
                            break stateSwitch;
                        case 2:
                            heroes[selectedHero].setSequence(heroes[selectedHero].restSequence);
                            if(frameTimer > 10) {
                                frameTimer = -1;
                                showDamage = false;
                                monsters[selectedEnemy].stats[0] -= monsters[selectedEnemy].pendingDamage;
                                if(monsters[selectedEnemy].stats[0] <= 0) {
                                    if(effect != null) {
                                        effect.release();
                                        effect = null;
                                    }

                                    monsters[selectedEnemy].enabled = false;
                                    effect = new AnimationPlayer("shunyi", 0);
                                    effect.setSequence(0);
                                    state = 13;
                                } else if(selectNextActor()) {
                                    cursorEffect.setSequence(0);
                                    state = 0;
                                }
                            }
                            break stateSwitch;
                        case 3:
                            if(frameTimer > 1) {
                                frameTimer = -1;
                                showDamage = true;
                                if(enemyTurn) {
                                    monsters[selectedEnemy].setSequence(0);
                                    subState = 6;
                                } else {
                                    heroes[selectedHero].posX = startX;
                                    heroes[selectedHero].posY = startY;
                                    heroes[selectedHero].setSequence(heroes[selectedHero].restSequence);
                                    subState = 2;
                                }
                            }
                            break stateSwitch;
                        case 4:
                            monsters[selectedEnemy].posX = heroes[selectedHero].posX - 20;
                            monsters[selectedEnemy].posY = heroes[selectedHero].posY - 10;
                            monsters[selectedEnemy].setSequence(1);
                            BattleHero hero;
                            int anim;

                            if(heroes[selectedHero].dodged) {
                                hero = heroes[selectedHero];
                                anim = 7;
                            } else {
                                hero = heroes[selectedHero];
                                anim = 5;
                            }
                            hero.setSequence(anim);
                            subState = 5;
                            break stateSwitch;
                        case 5:
                            monsters[selectedEnemy].nextFrame();
                            heroes[selectedHero].nextFrame();
                            if(heroes[selectedHero].isLastFrame()) {
                                heroes[selectedHero].setSequence(heroes[selectedHero].restSequence);
                            }
                            if(monsters[selectedEnemy].isLastFrame()) {
                                frameTimer = -1;
                                if(heroes[selectedHero].defending) {
                                    showDamage = true;
                                    monsters[selectedEnemy].setSequence(0);
                                    subState = 6;
                                } else if(heroes[selectedHero].dodged) {
                                    showDamage = true;
                                    monsters[selectedEnemy].setSequence(0);
                                    subState = 6;
                                } else {
                                    subState = 3;
                                }
                            }
                            break stateSwitch;
                        case 6:
                            if(skillPhase == 2) {
                                if(frameTimer > 10) {
                                    frameTimer = -1;
                                    skillPhase = -1;
                                    showDamage = false;
                                    monsters[selectedEnemy].posX -= 20;
                                    monsters[selectedEnemy].posY -= 20;
                                    if(targetType == 1) {
                                        for(int i = 0; i < heroes.length; ++i) {
                                            if(heroes[i].enabled) {
                                                heroes[i].takeDamage();
                                                heroes[i].defending = false;
                                                heroes[i].setSequence(heroes[i].restSequence);
                                            }
                                        }
                                    } else if(heroes[selectedHero].defending) {
                                        heroes[selectedHero].takeDamage();
                                        heroes[selectedHero].defending = false;
                                        heroes[selectedHero].setSequence(heroes[selectedHero].restSequence);
                                    }

                                    if(!allDefeated(1)) {
                                        if(advanceTurn()) {
                                            frameTimer = -1;
                                            cursorEffect.setSequence(0);
                                            state = 2;
                                        }
                                    } else if(!randomBattle && ScriptSystem.params != null && ScriptSystem.params[0] == 999) {
                                        // Losing this scripted battle does not end the game
                                        frameTimer = 0;
                                        randomBattle = true;
                                        state = -1;
                                        GameScreen.transitionStep = 0;
                                        GameScreen.transitionStep = 7;
                                        GameScreen.inTransition = true;
                                    } else {
                                        GameScreen.transitionStep = 0;
                                        screenBuffer = new int[GameState.screenWidth << 4];

                                        for(int i = 0; i < screenBuffer.length; ++i) {
                                            screenBuffer[i] = 16711680;
                                        }

                                        fightImages[1] = MathUtil.loadImage("/fight/gameOver.png");
                                        enemyTurn = false;
                                        state = 16;
                                    }
                                }
                            } else {
                                moveOffset -= 30;
                                monsters[selectedEnemy].posX = startX - moveOffset * dirX / 100000;
                                monsters[selectedEnemy].posY = startY - moveOffset * dirY / 100000;
                                if(monsters[selectedEnemy].posX <= startX) {
                                    skillPhase = -1;
                                    monsters[selectedEnemy].posX = startX;
                                    monsters[selectedEnemy].posY = startY;
                                    if(frameTimer > 10) {
                                        frameTimer = -1;
                                        showDamage = false;
                                        if(heroes[selectedHero].defending) {
                                            heroes[selectedHero].defending = false;
                                        }

                                        heroes[selectedHero].takeDamage();
                                        if(!allDefeated(1)) {
                                            if(advanceTurn()) {
                                                frameTimer = -1;
                                                cursorEffect.setSequence(0);
                                                state = 2;
                                            }
                                        } else if(!randomBattle && ScriptSystem.params != null && ScriptSystem.params[0] == 999) {
                                            frameTimer = 0;
                                            randomBattle = true;
                                            state = -1;
                                            GameScreen.transitionStep = 7;
                                            GameScreen.inTransition = true;
                                        } else {
                                            GameScreen.transitionStep = 0;
                                            screenBuffer = new int[GameState.screenWidth << 4];

                                            for(int i = 0; i < screenBuffer.length; ++i) {
                                                screenBuffer[i] = 16711680;
                                            }

                                            fightImages[1] = MathUtil.loadImage("/fight/gameOver.png");
                                            enemyTurn = false;
                                            state = 16;
                                        }
                                    }
                                }
                            }
                    }
                    break;
                case 8:
                    if(effectFinished) {
                        effect.release();
                        effect = null;
                        effectFinished = false;

                        switch (skillPhase) {
                            case 0:
                                if((itemType & 16) != 0) {
                                    switch (itemType & 7) {
                                        case 0:
                                            state = 15;
                                            return;
                                        case 1:
                                            for(int i = 0; i < heroes.length; ++i) {
                                                if(heroes[i] != null) {
                                                    heroes[i].ailment = 0;
                                                }
                                            }
                                            break;
                                        case 2:
                                            for(int i = 0; i < heroes.length; ++i) {
                                                if(heroes[i] != null && heroes[i].ailment == 1) {
                                                    heroes[i].ailment = 0;
                                                }
                                            }
                                            break;
                                        case 4:
                                            for(int i = 0; i < heroes.length; ++i) {
                                                if(heroes[i] != null && heroes[i].ailment == 2) {
                                                    heroes[i].ailment = 0;
                                                }
                                            }
                                    }
                                } else {
                                    int mode = GameScreen.expressionTable[selectedItem][0] >> 8 & 7;
                                    switch (targetType) {
                                        case 0:
                                            heroes[targetIndex].heal();
                                            heroes[targetIndex].pendingHeal = 0;
                                            heroes[targetIndex].pendingMpRestore = 0;
                                            break;
                                        case 1:
                                            for(int i = 0; i < heroes.length; ++i) {
                                                if(heroes[i].enabled) {
                                                    if(mode == 0) {
                                                        heroes[i].heal();
                                                    } else if(mode == 1) {
                                                        heroes[i].restoreMp();
                                                    } else if(mode == 2) {
                                                        heroes[i].heal();
                                                        heroes[i].restoreMp();
                                                    }

                                                    heroes[i].pendingHeal = 0;
                                                    heroes[i].pendingMpRestore = 0;
                                                }
                                            }
                                            break;
                                        case 2:
                                            if(mode == 0) {
                                                heroes[targetIndex].heal();
                                                heroes[targetIndex].pendingHeal = 0;
                                                heroes[targetIndex].pendingMpRestore = 0;
                                            } else {
                                                if(mode == 2) {
                                                    heroes[targetIndex].heal();
                                                }
                                                heroes[targetIndex].restoreMp();
                                                heroes[targetIndex].pendingHeal = 0;
                                                heroes[targetIndex].pendingMpRestore = 0;
                                            }
                                    }
                                }

                                if(itemType < 0 || selectNextActor()) {
                                    cursorEffect.setSequence(0);
                                    state = 0;
                                }
                                break;
                            case 1:
                                frameTimer = -1;
                                showDamage = true;
                                state = 10;
                                break;
                            case 2:
                                frameTimer = -1;
                                subState = 3;
                                state = 3;
                        }
                    } else {
                        if((effectFlags == 0) && effect.nextFrame()) {
                            effectFinished = true;

                            switch (skillPhase) {
                                case 1:
                                    heroes[selectedHero].setSequence(heroes[selectedHero].restSequence);
                            }
                        }
                    }
                    break;
                case 10:
                    if(frameTimer > 11) {
                        showDamage = false;
                        if(targetType == 8) {
                            boolean anyDead = false;

                            for(int i = 0; i < monsters.length; ++i) {
                                if(monsters[i].enabled) {
                                    monsters[i].stats[0] -= monsters[i].pendingDamage;
                                    if(monsters[i].stats[0] <= 0) {
                                        anyDead = true;
                                        monsters[i].enabled = false;
                                    }
                                }
                            }

                            if(anyDead) {
                                if(effect != null) {
                                    effect.release();
                                    effect = null;
                                }

                                effect = new AnimationPlayer("shunyi", 0);
                                effect.setSequence(0);
                                state = 13;
                                return;
                            }
                        } else {
                            monsters[selectedEnemy].stats[0] -= monsters[selectedEnemy].pendingDamage;
                            if(monsters[selectedEnemy].stats[0] <= 0) {
                                if(effect != null) {
                                    effect.release();
                                    effect = null;
                                }

                                monsters[selectedEnemy].enabled = false;
                                effect = new AnimationPlayer("shunyi", 0);
                                effect.setSequence(0);
                                state = 13;
                                return;
                            }
                        }
                        if(selectNextActor()) {
                            cursorEffect.setSequence(0);
                            state = 0;
                        }
                    }
                    break;
            }

            if(++frameTimer > 100000) {
                frameTimer = 0;
            }
        }
    }

    private static boolean advanceTurn() {
        monsters[selectedEnemy].hasActed = true;

        for(int i = heroes.length - 1; i >= 0; --i) {
            if(heroes[i].enabled) {
                heroes[i].dodged = false;
            }
        }

        for(int i = 0; i < monsters.length; ++i) {
            --selectedEnemy;
            selectedEnemy = selectedEnemy < 0 ? monsters.length - 1 : selectedEnemy;
            if(monsters[selectedEnemy] != null && monsters[selectedEnemy].enabled && !monsters[selectedEnemy].hasActed) {
                return true;
            }
        }

        for(int i = 0; i < monsters.length; ++i) {
            if(monsters[i] != null && monsters[i].enabled) {
                monsters[i].hasActed = false;
            }
        }

        for(int i = 0; i < heroes.length; ++i) {
            if(heroes[i].enabled) {
                heroes[i].defending = false;
                heroes[i].setSequence(heroes[i].restSequence);
            }
        }

        selectedHero = 0;

        for(int i = 0; i < heroes.length; ++i) {
            if(heroes[selectedHero] != null && heroes[selectedHero].enabled) {
                break;
            }

            ++selectedHero;
            selectedHero = selectedHero >= heroes.length ? 0 : selectedHero;
        }

        ++turnCounter;
        turnCounter &= 65535;
        frameTimer = 0;
        enemyTurn = false;
        cursorEffect.setSequence(0);
        state = 0;
        return false;
    }

    private static boolean selectNextActor() {
        heroes[selectedHero].hasActed = true;

        for(int i = monsters.length - 1; i >= 0; --i) {
            if(monsters[i].enabled) {
                monsters[i].dodged = false;
            }
        }

        for(int i = 0; i < heroes.length; ++i) {
            --selectedHero;
            selectedHero = selectedHero < 0 ? heroes.length - 1 : selectedHero;
            if(heroes[selectedHero] != null && heroes[selectedHero].enabled && !heroes[selectedHero].hasActed) {
                return true;
            }
        }

        for(int i = 0; i < heroes.length; ++i) {
            if(heroes[i] != null && heroes[i].enabled) {
                heroes[i].hasActed = false;
            }
        }

        selectedEnemy = 0;

        for(int i = monsters.length - 1; i >= 0; --i) {
            --selectedEnemy;
            selectedEnemy = selectedEnemy < 0 ? monsters.length - 1 : selectedEnemy;
            if(monsters[i].enabled) {
                selectedEnemy = i;
                break;
            }
        }

        selectedHero = 0;

        for(int i = 0; i < heroes.length; ++i) {
            --selectedHero;
            selectedHero = selectedHero < 0 ? heroes.length - 1 : selectedHero;
            if(heroes[selectedHero] != null && heroes[selectedHero].enabled) {
                break;
            }
        }

        frameTimer = 0;
        turnCounter |= 65536;
        enemyTurn = true;
        cursorEffect.setSequence(0);
        state = 2;
        return false;
    }

    private static void drawItemMenu(Graphics graphics) {
        int offX = GameState.screenWidth - 187 >> 1;
        int offY = GameState.screenHeight - 215 >> 1;
        graphics.translate(offX, offY);

        for(int row = 0; row < 13; ++row) {
            for(int col = 0; col < 11; ++col) {
                graphics.drawImage(menuImages[4], 4 + col * 16, 3 + row * 16, 20);
            }
        }

        graphics.setColor(0);
        graphics.fillRect(5, 3, 178, 5);
        graphics.fillRect(5, 207, 178, 5);
        graphics.fillRect(5, 3, 5, 209);
        graphics.fillRect(177, 3, 5, 209);
        graphics.fillRect(8, 115, 169, 4);
        graphics.setColor(12433828);
        graphics.drawRect(6, 4, 173, 205);
        graphics.drawRect(7, 5, 171, 203);
        graphics.drawLine(8, 116, 177, 116);
        graphics.drawImage(menuImages[0], 3, 0, 20);
        graphics.drawImage(menuImages[1], 173, 0, 20);
        graphics.drawImage(menuImages[2], 0, 201, 20);
        graphics.drawImage(menuImages[3], 172, 204, 20);
        int i;
        int heroId;
        switch (menuCursor) {
            case 2:
                heroId = heroes[selectedHero].id;
                byte slotInfo = GameScreen.heroes[heroId].skillIds[7];

                for(i = 0; i < (slotInfo & 15); ++i) {
                    byte slotByte = GameScreen.heroes[heroId].skillIds[(slotInfo >> 4) + i];
                    graphics.drawString("x", 130, 16 + i * 23, 0);
                    graphics.drawString(Integer.toString(GameScreen.heroes[heroId].getSkillLevel(slotByte)), 140, 16 + i * 23, 0);
                    int skillType = GameScreen.heroes[heroId].getSkillId(slotByte);
                    graphics.drawString(GameScreen.skillNames[skillType], 15, 16 + i * 23, 0);
                }
                int size = messageLines.size();
                for(i = 0; i < size; ++i) {
                    graphics.drawString((String) messageLines.elementAt(i), 15, 120 + i * 17, 20);
                }
                MathUtil.drawSelection(graphics, 7222802, 16246106, 10047029, 10, 14 + itemIndex * 23, 160, 24);
                break;
            case 4:
            case 5:
                int length = listIndices.length;

                for(i = 0; i < 4 && i < length; ++i) {
                    if(menuCursor == 4) {
                        graphics.drawString(GameScreen.expressionNames[listIndices[pageOffset + i]][0], 15, 10 + i * 20, 0);
                    } else {
                        graphics.drawString(GameScreen.expressionNames[GameMenu.items[listIndices[pageOffset + i]][1] & 255][0], 15, 10 + i * 20, 0);
                        graphics.drawString("x", 110, 10 + i * 20, 0);
                        graphics.drawString(Integer.toString(GameMenu.items[listIndices[pageOffset + i]][1] >> 8), 120, 10 + i * 20, 0);
                    }
                }

                if(menuCursor == 4) {
                    graphics.setColor(16246106);
                    graphics.drawString("金钱:", 88, 94, 24);
                    graphics.drawString(Integer.toString(GameMenu.gold), 88, 94, 20);
                }

                graphics.setColor(12433828);
                size = messageLines.size();
                for(i = 0; i < size; ++i) {
                    graphics.drawString((String) messageLines.elementAt(i), 15, 120 + i * 17, 20);
                }

                MathUtil.drawSelection(graphics, 7222802, 16246106, 10047029, 10, 8 + itemIndex * 20, 145, 24);
                MathUtil.drawScrollBar(graphics, 160, 20, listIndices.length, 60, pageOffset, 4);
        }

        graphics.translate(-offX, -offY);
    }
}
