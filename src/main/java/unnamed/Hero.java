/*
 * Holds one party member: base stats, equipment, learned skills, skill levels and map position.
 * recalcStats turns the base stats, the three equipment slots (via GameScreen.expressionTable) and
 * the learned passive skills (via GameScreen.skillTable) into the total* fields. reset, load,
 * applyEffect, tryLevelUp, useSkill and equip all call it after changing inputs, so totals are
 * stale only between a direct field write and the next of those calls. load and save use the same
 * field order. Heroes form a list through nextId, starting at GameScreen.heroes[0] and ending at -1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Hero extends AnimationPlayer {

    public int pixelX = 0;
    public int pixelY = 0;

    public int maxHp = 0;
    public int maxMp = 0;
    public int attack = 0;
    public int defense = 0;
    public int baseSpeed = 0;
    /**
     * The high bits (value >> 8) are the base magic attack and the low byte is a level-up counter
     * that tryLevelUp carries into them. For example 3328 means magic attack 13 with counter 0;
     * magicDefensePacked holds magic defence the same way.
     */
    public int magicAttackPacked = 0;
    public int magicDefensePacked = 0;
    public int totalMaxHp = 0;
    public int totalMaxMp = 0;
    public int level = 0;
    public int expToNext = 0;
    public int totalAttack = 0;
    public int totalDefense = 0;
    public int totalSpeed = 0;
    public int totalMagicAttack = 0;
    public int totalMagicDefense = 0;
    public int curHp = 0;
    public int curMp = 0;
    public int exp = 0;
    /**
     * Three slots of four shorts. Entry 0 is -1 when the slot is empty; the low byte of entry 1
     * indexes expressionTable. Entry 2 holds an attack-and-defence bonus in its high byte and a
     * speed bonus in its low byte; entry 3 holds magic attack (high byte) and magic defence (low
     * byte).
     */
    public short[][] equipSlots = new short[3][4];
    /**
     * Entries 0–6 are learned skill indices kept in ascending order, with -1 marking the free
     * tail.
     */
    public byte[] skillIds = new byte[8];
    public boolean hasPendingMoves = false;
    public int moveCount = 0;
    /**
     * Room for four (dx, dy, flag) triples written by moveBy.
     */
    public int[] moveBuffer = new int[12];
    /**
     * Next hero in the party list, or -1 at the end; equip walks this list for party-wide items.
     */
    public int nextId = -1;
    public int prevId = -1;
    /**
     * One row per hero index (id), made of seven pairs: a base row in GameScreen.skillTable,
     * then the current level. The array is static and shared, so levels survive a new Hero being
     * built, and load and reset overwrite one row in place.
     */
    public static int[][] skillTable = {
            {0, 1, 10, 1, 20, 1, 90, 1, 94, 1, 98, 1, 102, 1},
            {30, 1, 40, 1, 50, 1, 106, 1, 110, 1, 114, 1, 118, 1},
            {60, 1, 70, 1, 80, 1, 122, 1, 126, 1, 130, 1, 134, 1}
    };

    public final void load(DataInputStream dis) throws Exception {
        tileCol = dis.readInt();
        tileRow = dis.readInt();
        setSequence(dis.readInt());
        setFrame(dis.readInt());
        curHp = dis.readInt();
        curMp = dis.readInt();
        level = dis.readInt();
        exp = dis.readInt();
        // expToNext is not stored in the save; it is rebuilt from the level.
        expToNext = expForLevel(level);
        maxHp = dis.readInt();
        maxMp = dis.readInt();
        attack = dis.readInt();
        defense = dis.readInt();
        baseSpeed = dis.readInt();
        magicAttackPacked = dis.readInt();
        magicDefensePacked = dis.readInt();

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                equipSlots[i][j] = dis.readShort();
            }
        }
        for (int i = 0; i < 8; i++) {
            skillIds[i] = dis.readByte();
        }
        for (int skillIndex = 0; skillIndex < 7; skillIndex++) {
            // Only the level half of each pair is saved; the base rows are fixed in the table.
            skillTable[this.id][(skillIndex << 1) + 1] = dis.readByte();
        }
        nextId = dis.readInt();
        prevId = dis.readInt();
        // A hero with an owner is switched on as a map follower and counted in
        // GameScreen.partySize.
        if (prevId != -1) {
            this.enabled = true;
            this.onMap = true;
            GameScreen.partySize++;
        }
        hasPendingMoves = false;
        moveCount = 0;
        // Rebuilds pixel coordinates from the loaded tile, refreshes the screen position and
        // visibility, then the derived totals. curHp and curMp are kept as read, not clamped to
        // the new totals.
        setPosition(tileCol, tileRow);
        updateOnMap();
        recalcStats();
    }

    public final void save(DataOutputStream dos) throws Exception {
        // A hero with an owner saves the position, sequence and frame of hero 0, so after loading
        // it starts where the leader was.
        if (prevId != -1) {
            dos.writeInt(GameScreen.heroes[0].tileCol);
            dos.writeInt(GameScreen.heroes[0].tileRow);
            dos.writeInt(GameScreen.heroes[0].sequenceIndex);
            dos.writeInt(GameScreen.heroes[0].frameIndex);
        } else {
            dos.writeInt(tileCol);
            dos.writeInt(tileRow);
            dos.writeInt(sequenceIndex);
            dos.writeInt(this.frameIndex);
        }
        dos.writeInt(curHp);
        dos.writeInt(curMp);
        dos.writeInt(level);
        dos.writeInt(exp);
        dos.writeInt(maxHp);
        dos.writeInt(maxMp);
        dos.writeInt(attack);
        dos.writeInt(defense);
        dos.writeInt(baseSpeed);
        dos.writeInt(magicAttackPacked);
        dos.writeInt(magicDefensePacked);

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                dos.writeShort(equipSlots[i][j]);
            }
        }
        for (int i = 0; i < 8; i++) {
            dos.writeByte(skillIds[i]);
        }
        for (int skillIndex = 0; skillIndex < 7; skillIndex++) {
            dos.writeByte(skillTable[this.id][(skillIndex << 1) + 1]);
        }
        dos.writeInt(nextId);
        dos.writeInt(prevId);
    }

    public Hero(String animName, int loadMode, int heroIndex) {
        super(animName, loadMode);
        this.id = heroIndex;
        this.enabled = true;
        this.interactType = 0;
    }

    /**
     * If skillIndex is already learned, this tries to raise its level. The cap is 9 for indices
     * 0–2 and 3 for the others, and the result is skillId | newLevel << 8, or -1 when nothing
     * changed. Otherwise the skill is learned once the hero's level reaches the level-1 row's
     * requirement; the result is then its base row, or -1 if the requirement is not met.
     */
    public final int useSkill(int skillIndex) {
        for (int i = 0; i < 7; i++) {
            if (skillIndex == skillIds[i]) {
                int maxLevel = skillIndex < 3 ? 9 : 3;
                int skillId = skillTable[this.id][skillIndex << 1];
                int nextLevel = skillTable[this.id][(skillIndex << 1) + 1] + 1;

                // Steps past every level whose requirement (column 1) the hero meets, then backs
                // off one. For example: base 10, current level 2, requirements for levels 3 and 4
                // met but not 5. The loop stops at 5, the result is 4, and the method returns 10 |
                // 4 << 8 = 1034.
                while (nextLevel <= maxLevel && level >= GameScreen.skillTable[skillId + nextLevel][1]) {
                    nextLevel++;
                }
                nextLevel--;

                if (skillTable[this.id][(skillIndex << 1) + 1] != nextLevel) {
                    skillTable[this.id][(skillIndex << 1) + 1] = nextLevel;
                    return skillId | nextLevel << 8;
                }
                return -1;
            }
        }

        int heroSkillId = skillTable[this.id][skillIndex << 1];
        if (level >= GameScreen.skillTable[heroSkillId + 1][1]) {
            int insertPos;
            // Sorted insert at the first larger or empty slot; the entries from there on shift
            // right and whatever was in slot 6 is lost.
            for (insertPos = 0; insertPos < 7; insertPos++) {
                if (skillIds[insertPos] > skillIndex || skillIds[insertPos] == -1) {
                    for (int j = 6; j > insertPos; j--) {
                        skillIds[j] = skillIds[j - 1];
                    }
                    skillIds[insertPos] = (byte) skillIndex;
                    break;
                }
            }

            // skillIds[7]: high nibble counts skills below 3, low nibble the others
            if (skillIndex < 3) {
                skillIds[7] += 16;
            } else {
                skillIds[7]++;
            }
            recalcStats();
            return heroSkillId;
        }
        return -1;
    }

    public final void reset() {
        // Clears progress and equipment, then loads the hero's starting stats. The skillIds[7]
        // values follow the nibble rule: 18 is 0x12 (skill 0 below 3; skills 3 and 4 above), and
        // 34 is 0x22 (skills 0 and 2; skills 3 and 4).
        int heroIndex = this.id;
        level = 1;
        exp = 0;
        expToNext = expForLevel(level);
        equipSlots[0][0] = -1;
        equipSlots[1][0] = -1;
        equipSlots[2][0] = -1;
        skillIds[0] = -1;
        skillIds[1] = -1;
        skillIds[2] = -1;
        skillIds[3] = -1;
        skillIds[4] = -1;
        skillIds[5] = -1;
        skillIds[6] = -1;
        skillIds[7] = 0;

        switch (heroIndex) {
            case 0:
                maxHp = 81;
                maxMp = 59;
                defense = 69;
                attack = 80;
                baseSpeed = 12;
                magicAttackPacked = 3328;
                magicDefensePacked = 7680;
                skillIds[7] = 18;
                skillIds[0] = 0;
                skillIds[1] = 3;
                skillIds[2] = 4;
                break;
            case 1:
                maxHp = 73;
                maxMp = 81;
                defense = 59;
                attack = 90;
                baseSpeed = 5;
                magicAttackPacked = 1280;
                magicDefensePacked = 10240;
                skillIds[7] = 34;
                skillIds[0] = 0;
                skillIds[1] = 2;
                skillIds[2] = 3;
                skillIds[3] = 4;
                break;
            case 2:
                maxHp = 79;
                maxMp = 80;
                defense = 33;
                attack = 72;
                baseSpeed = 9;
                magicAttackPacked = 1280;
                magicDefensePacked = 1280;
                skillIds[7] = 34;
                skillIds[0] = 0;
                skillIds[1] = 2;
                skillIds[2] = 3;
                skillIds[3] = 4;
                break;
        }

        // Sets every level entry of this hero's row back to 1; the base-row entries are left
        // alone.
        for (int i = 1; i < skillTable[0].length; i += 2) {
            skillTable[heroIndex][i] = 1;
        }

        recalcStats();
        // A reset hero starts with full HP and MP at the new totals.
        curHp = totalMaxHp;
        curMp = totalMaxMp;
    }

    /**
     * type is a negative code. -10 learns skill amount with the same sorted insert as useSkill. -9
     * to -4 add to one base field, and -3 adds to both attack and defence. -2 adds experience, and
     * -1 adds gold. Every path ends in recalcStats; for -2 that happens inside tryLevelUp.
     */
    public final void applyEffect(int type, int amount) {
        switch (type) {
            case -10: {
                int insertPos;
                for (insertPos = 0; insertPos < 7; insertPos++) {
                    if (skillIds[insertPos] > amount || skillIds[insertPos] == -1) {
                        for (int j = 6; j > insertPos; j--) {
                            skillIds[j] = skillIds[j - 1];
                        }
                        skillIds[insertPos] = (byte) amount;
                        break;
                    }
                }
                if (amount < 3) {
                    skillIds[7] += 16;
                } else {
                    skillIds[7]++;
                }
                break;
            }
            case -9:
                maxMp += amount;
                break;
            case -8:
                maxHp += amount;
                break;
            case -7:
                level += amount;
                break;
            case -6:
                magicDefensePacked += amount;
                break;
            case -5:
                magicAttackPacked += amount;
                break;
            case -4:
                baseSpeed += amount;
                break;
            case -3:
                attack += amount;
                defense += amount;
                break;
            case -2:
                exp += amount;
                // Loops so a large gain can cross several levels; each tryLevelUp call subtracts
                // one level's requirement and keeps the remainder.
                while (tryLevelUp()) {
                }
                return;
            case -1:
                GameMenu.gold += amount;
                break;
            default:
                break;
        }
        recalcStats();
    }

    public final boolean tryLevelUp() {
        if (exp < expToNext) return false;

        level++;
        // The level is capped at 99, but the experience is still spent, and expForLevel past 98
        // stays at 399000.
        if (level > 99) level = 99;

        exp -= expToNext;
        expToNext = expForLevel(level);

        int magicAttackMask = 0;
        int magicDefenseMask = 0;

        // An unknown hero index skips the stat growth through the labelled break, leaving both
        // masks at 0.
        statGrowth:
        {
            switch (this.id) {
                case 0:
                    magicAttackMask = 5;
                    magicDefenseMask = 3;
                    maxHp += 18;
                    maxMp += 14;
                    break;
                case 1:
                    magicAttackMask = 4;
                    magicDefenseMask = 4;
                    maxHp += 16;
                    maxMp += 19;
                    break;
                case 2:
                    magicAttackMask = 5;
                    magicDefenseMask = 3;
                    maxHp += 17;
                    maxMp += 17;
                    break;
                default:
                    break statGrowth;
            }

            attack += 5;
            defense += 5;
            baseSpeed++;
            magicAttackPacked++;
            magicDefensePacked++;
        }

        // When the low-byte counter contains every bit of the mask, it is carried into the high
        // byte as +1 and the low byte is cleared. With mask 5 the counter goes 1, 2, 3, 4, 5; only
        // 5 & 5 == 5, so magic attack rises every 5 levels. Mask 4 carries every 4 levels and mask
        // 3 every 3.
        if ((magicAttackPacked & magicAttackMask) == magicAttackMask) {
            magicAttackPacked += 256;
            magicAttackPacked &= -256;
        }
        if ((magicDefensePacked & magicDefenseMask) == magicDefenseMask) {
            magicDefensePacked += 256;
            magicDefensePacked &= -256;
        }

        recalcStats();
        // A level-up fully restores HP and MP.
        curHp = totalMaxHp;
        curMp = totalMaxMp;
        return true;
    }

    private void recalcStats() {
        totalMaxHp = maxHp;
        totalMaxMp = maxMp;
        totalAttack = attack;
        totalDefense = defense;
        totalSpeed = baseSpeed;
        totalMagicAttack = magicAttackPacked >> 8;
        totalMagicDefense = magicDefensePacked >> 8;

        // Slot 0 adds defence from column 2 and attack from column 3 of its expressionTable row.
        // Slot 1 adds speed from column 2.
        if (equipSlots[0][0] != -1) {
            totalDefense += GameScreen.expressionTable[equipSlots[0][1] & 0xFF][2];
            totalAttack += GameScreen.expressionTable[equipSlots[0][1] & 0xFF][3];
        }
        if (equipSlots[1][0] != -1) {
            totalSpeed += GameScreen.expressionTable[equipSlots[1][1] & 0xFF][2];
        }
        if (equipSlots[2][0] != -1) {
            // A slot-2 item whose category is 5 adds combat stats; any other category adds max HP,
            // max MP and speed from the same three columns.
            if ((GameScreen.expressionTable[equipSlots[2][1] & 0xFF][0] & 0xFF) == 5) {
                totalAttack += GameScreen.expressionTable[equipSlots[2][1] & 0xFF][2];
                totalDefense += GameScreen.expressionTable[equipSlots[2][1] & 0xFF][2];
                totalMagicAttack += GameScreen.expressionTable[equipSlots[2][1] & 0xFF][3];
                totalMagicDefense += GameScreen.expressionTable[equipSlots[2][1] & 0xFF][4];
            } else {
                totalMaxHp += GameScreen.expressionTable[equipSlots[2][1] & 0xFF][2];
                totalMaxMp += GameScreen.expressionTable[equipSlots[2][1] & 0xFF][3];
                totalSpeed += GameScreen.expressionTable[equipSlots[2][1] & 0xFF][4];
            }
        }

        // The per-item bonus bytes are added for all three slots, so they count even in a slot
        // whose entry 0 is -1.
        for (int i = 0; i < 3; i++) {
            totalAttack += equipSlots[i][2] >> 8;
            totalDefense += equipSlots[i][2] >> 8;
            totalSpeed += equipSlots[i][2] & 0xFF;
            totalMagicAttack += equipSlots[i][3] >> 8;
            totalMagicDefense += equipSlots[i][3] & 0xFF;
        }

        // Only skills below 3 are passive. Since skillIds is sorted, they are exactly the first
        // (high nibble) entries. Each one reads the GameScreen.skillTable row at base plus current
        // level.
        int skillCount = skillIds[7] >> 4;
        if (skillCount != 0) {
            for (int j = 0; j < skillCount; j++) {
                switch (skillIds[j]) {
                    case 0:
                        totalMaxHp += GameScreen.skillTable[skillTable[this.id][0] + skillTable[this.id][1]][3];
                        totalMaxMp += GameScreen.skillTable[skillTable[this.id][0] + skillTable[this.id][1]][4];
                        totalAttack += GameScreen.skillTable[skillTable[this.id][0] + skillTable[this.id][1]][5];
                        totalDefense += GameScreen.skillTable[skillTable[this.id][0] + skillTable[this.id][1]][5];
                        totalSpeed += GameScreen.skillTable[skillTable[this.id][0] + skillTable[this.id][1]][6];
                        break;
                    case 1:
                        totalMagicAttack += GameScreen.skillTable[skillTable[this.id][2] + skillTable[this.id][3]][3];
                        break;
                    case 2:
                        totalMagicDefense += GameScreen.skillTable[skillTable[this.id][4] + skillTable[this.id][5]][3];
                        break;
                }
            }
        }
    }

    private void scaleStats(int hpScale, int mpScale) {
        // The scales are fractions in units of 1/1024. Example: curHp 50 of 100 gives 512; with a
        // new total of 120, curHp becomes 120 * 512 >> 10 = 60. A result of zero or less is raised
        // to 1, so a swap never leaves the hero at 0.
        curHp = totalMaxHp * hpScale >> 10;
        curMp = totalMaxMp * mpScale >> 10;
        if (curHp <= 0) curHp = 1;
        if (curMp <= 0) curMp = 1;
    }

    /**
     * slot is a skill index, not a position in skillIds.
     */
    public final int getSkillId(int slot) {
        return skillTable[this.id][slot << 1];
    }

    public final int getSkillLevel(int slot) {
        return skillTable[this.id][(slot << 1) + 1];
    }

    /**
     * Experience needed to leave level lvl, worked out from lvl + 1. Level 1 needs 20, level 19
     * needs 290, level 20 needs 620, and levels 98 and 99 both need 399000.
     */
    private static int expForLevel(int lvl) {
        lvl++;
        if (lvl <= 20) return (lvl * 15) - 10;
        if (lvl <= 30) return 200 + (lvl * 20);
        if (lvl <= 40) return 300 + (lvl * 50);
        if (lvl <= 50) return 500 + (lvl * 100);
        if (lvl <= 60) return 1000 + (lvl * 200);
        if (lvl <= 80) return lvl * 1000;
        if (lvl <= 90) return 100000 + (lvl * 1000);
        if (lvl <= 99) return 300000 + (lvl * 1000);
        return 399000;
    }

    public final void setPosition(int tileX, int tileY) {
        this.pixelX = (tileX << 4) + 8;
        this.pixelY = (tileY << 4) + 16;
        this.tileCol = tileX;
        this.tileRow = tileY;
    }

    public final boolean updateOnMap() {
        if (this.onMap) {
            posX = this.pixelX + ScreenHolder.pixelOffsetX - (ScreenHolder.tileStartCol << 4);
            posY = this.pixelY + ScreenHolder.pixelOffsetY - (ScreenHolder.tileStartRow << 4);

            // Unlike map objects, a hero counts as on screen only within 2 pixels of the edges.
            if (posX > -2 && posX < GameState.screenWidth + 2
                    && posY > -2 && posY < GameState.screenHeight + 2) {
                this.visible = true;
                return true;
            }
        }
        this.visible = false;
        return false;
    }

    public final void moveBy(int dx, int dy, int flag) {
        // Moves and tile updates happen only while on the map. A flag of -1 moves the hero without
        // recording the step.
        if (this.onMap) {
            this.pixelX += dx;
            this.pixelY += dy;
            this.tileCol = this.pixelX - 8 >> 4;
            this.tileRow = this.pixelY - 16 >> 4;

            if (flag != -1) {
                moveBuffer[moveCount * 3] = dx;
                moveBuffer[moveCount * 3 + 1] = dy;
                moveBuffer[moveCount * 3 + 2] = flag;
                moveCount++;
                // After four recorded steps the buffer is marked pending and writing starts again
                // at triple 0, so unread steps are overwritten.
                if (moveCount >= 4) {
                    moveCount = 0;
                    hasPendingMoves = true;
                }
            }
        }
    }

    /**
     * The category in the low byte of column 0 decides what happens. Categories 0–2 are weapons
     * for the hero whose index matches; a mismatch returns that category and nothing changes. 3
     * goes to slot 0 and 4 to slot 1; 5 and 6 go to slot 2, with the result 3. Anything else is a
     * consumable whose result is 5 if refused or 4 if used.
     */
    public final int equip(int expressionIndex, int invSlot, short[] equipData) {
        int slotType = GameScreen.expressionTable[expressionIndex][0] & 0xFF;
        short[] equipCopy = new short[4];
        // The four shorts are copied so the caller's array is not kept as the slot.
        System.arraycopy(equipData, 0, equipCopy, 0, 4);

        if (slotType < 3 && slotType >= 0) {
            if (slotType != this.id) return slotType;
            GameMenu.removeItem(invSlot);
            if (equipSlots[0][0] != -1) {
                GameMenu.addItem(equipSlots[0][1] & 0xFF, equipSlots[0][0] & 0xFF, equipSlots[0][2], equipSlots[0][3]);
            }
            equipSlots[0] = null;
            equipSlots[0] = equipCopy;
            recalcStats();
        } else if (slotType == 3) {
            GameMenu.removeItem(invSlot);
            if (equipSlots[0][0] != -1) {
                GameMenu.addItem(equipSlots[0][1] & 0xFF, equipSlots[0][0] & 0xFF, equipSlots[0][2], equipSlots[0][3]);
            }
            equipSlots[0] = null;
            equipSlots[0] = equipCopy;
            recalcStats();
        } else if (slotType == 4) {
            GameMenu.removeItem(invSlot);
            if (equipSlots[1][0] != -1) {
                GameMenu.addItem(equipSlots[1][1] & 0xFF, equipSlots[1][0] & 0xFF, equipSlots[1][2], equipSlots[1][3]);
            }
            equipSlots[1] = null;
            equipSlots[1] = equipCopy;
            recalcStats();
        } else if (slotType == 5 || slotType == 6) {
            GameMenu.removeItem(invSlot);
            if (equipSlots[2][0] != -1) {
                GameMenu.addItem(equipSlots[2][1] & 0xFF, equipSlots[2][0] & 0xFF, equipSlots[2][2], equipSlots[2][3]);
            }
            equipSlots[2] = null;
            equipSlots[2] = equipCopy;
            // Slot 2 can change max HP and MP, so the current ratios are taken before recalcStats
            // and put back after it.
            int hpScale = (curHp << 10) / totalMaxHp;
            int mpScale = (curMp << 10) / totalMaxMp;
            recalcStats();
            scaleStats(hpScale, mpScale);
        } else {
            // The high byte of column 0 holds flags. 0x10 or 0x20 refuses use and keeps the item.
            // The low two bits pick the effect: 0 heals HP, 1 heals MP, 2 restores both. 0x40
            // applies the effect to every hero reached from heroes[0] by nextId.
            int flags = GameScreen.expressionTable[expressionIndex][0] >> 8;
            if ((flags & 0x10) != 0 || (flags & 0x20) != 0) {
                return 5;
            }
            int statType = flags & 3;
            int heroIndex = 0;
            if ((flags & 0x40) != 0) {
                heroIndex = 0;
                while (heroIndex != -1) {
                    switch (statType) {
                        case 0: {
                            // The heal is column 2 as a percentage of the maximum, plus column 3
                            // as a flat amount, capped at the maximum. For example, max 200 with
                            // 30 and 10 heals 60 + 10 = 70.
                            int healAmt = (GameScreen.heroes[heroIndex].totalMaxHp * GameScreen.expressionTable[expressionIndex][2] / 100) + GameScreen.expressionTable[expressionIndex][3];
                            GameScreen.heroes[heroIndex].curHp += healAmt;
                            if (GameScreen.heroes[heroIndex].curHp > GameScreen.heroes[heroIndex].totalMaxHp) {
                                GameScreen.heroes[heroIndex].curHp = GameScreen.heroes[heroIndex].totalMaxHp;
                            }
                            break;
                        }
                        case 1: {
                            int healAmt = (GameScreen.heroes[heroIndex].totalMaxMp * GameScreen.expressionTable[expressionIndex][2] / 100) + GameScreen.expressionTable[expressionIndex][3];
                            GameScreen.heroes[heroIndex].curMp += healAmt;
                            if (GameScreen.heroes[heroIndex].curMp > GameScreen.heroes[heroIndex].totalMaxMp) {
                                GameScreen.heroes[heroIndex].curMp = GameScreen.heroes[heroIndex].totalMaxMp;
                            }
                            break;
                        }
                        case 2:
                            GameScreen.heroes[heroIndex].curHp = GameScreen.heroes[heroIndex].totalMaxHp;
                            GameScreen.heroes[heroIndex].curMp = GameScreen.heroes[heroIndex].totalMaxMp;
                            break;
                    }
                    heroIndex = GameScreen.heroes[heroIndex].nextId;
                }
            } else {
                switch (statType) {
                    case 0: {
                        int healAmt = (this.totalMaxHp * GameScreen.expressionTable[expressionIndex][2] / 100) + GameScreen.expressionTable[expressionIndex][3];
                        this.curHp += healAmt;
                        if (this.curHp > this.totalMaxHp) {
                            this.curHp = this.totalMaxHp;
                        }
                        break;
                    }
                    case 1: {
                        int healAmt = (this.totalMaxMp * GameScreen.expressionTable[expressionIndex][2] / 100) + GameScreen.expressionTable[expressionIndex][3];
                        this.curMp += healAmt;
                        if (this.curMp > this.totalMaxMp) {
                            this.curMp = this.totalMaxMp;
                        }
                        break;
                    }
                    case 2:
                        this.curHp = this.totalMaxHp;
                        this.curMp = this.totalMaxMp;
                        break;
                }
            }
            // The item is used up only after its effect is applied; the refusal paths above return
            // first and keep it.
            GameMenu.removeItem(invSlot);
            return 4;
        }
        return 3;
    }
}
