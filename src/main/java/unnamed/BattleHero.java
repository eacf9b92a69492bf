/*
 * Commits queued battle results to a party member's stats in GameScreen.heroes[id]. Damage, MP
 * loss, healing and MP restore are staged in the pending fields and applied by the matching
 * method, which also picks the idle sequence from remaining HP. levelUp and learnSkill write their
 * result text into FightScene.message.
 */
package unnamed;

/**
 * Battle-side view of a party member. id indexes GameScreen.heroes, and the pending* fields
 * hold amounts queued for the next apply call.
 */
public final class BattleHero extends AnimationPlayer {
    public boolean hasActed = false;
    public boolean defending = false;
    public int pendingDamage = 0;
    public boolean dodged = false;
    public int ailment = 0;
    public int pendingExp = 0;
    public int pendingHeal = 0;
    public int pendingMpRestore = 0;
    public int skillIndex = 0;

    public BattleHero(String name, int id) {
        super(name, id);
    }

    public final boolean levelUp() {
        boolean leveledUp;
        // The assignment inside the condition keeps tryLevelUp's result. Sequence 0 is shown only
        // on success, but the message with the hero name and current level is written either way.
        if (leveledUp = GameScreen.heroes[this.id].tryLevelUp()) {
            this.setSequence(0);
        }
        FightScene.message = new StringBuffer().append(GameScreen.heroNames[this.id]).append("升到").append(GameScreen.heroes[this.id].level).append("级").toString();
        return leveledUp;
    }

    public final boolean learnSkill() {
        // Resumes from skillIndex across calls. A useSkill result of -1 skips the slot; otherwise
        // the low 8 bits index skillNames and the higher bits give a level, so 0x0305 reads as
        // skill 5 at level 3, and a high part of 0 takes the other message. That branch does not
        // advance skillIndex. After slot 6, skillIndex resets to 0 and the call returns false.
        for (int j = this.skillIndex; j < 7; ++j) {
            int progress;
            if ((progress = GameScreen.heroes[this.id].useSkill(j)) != -1 ) {
                if ((progress >> 8) != 0) {
                    FightScene.message = new StringBuffer().append(GameScreen.skillNames[progress & 255]).append("升到").append(progress >> 8).append("级").toString();
                    ++this.skillIndex;
                } else {
                    FightScene.message = new StringBuffer().append("领悟了").append(GameScreen.skillNames[progress & 255]).append("技能").toString();
                }
                return true;
            }
            ++this.skillIndex;
        }
        this.skillIndex = 0;
        return false;
    }

    public final int getMp() {
        return GameScreen.heroes[this.id].curMp;
    }

    /**
     * HP is clamped at 0. Reaching 0 disables this player and shows sequence 9, and HP below 30%
     * of max shows sequence 8. Otherwise the previous restSequence is reused.
     */
    public final void takeDamage() {
        GameScreen.heroes[this.id].curHp -= this.pendingDamage;
        if (GameScreen.heroes[this.id].curHp <= 0) {
            GameScreen.heroes[this.id].curHp = 0;
            this.restSequence = 9;
            this.enabled = false;
        } else if (GameScreen.heroes[this.id].curHp < 30 * GameScreen.heroes[this.id].totalMaxHp / 100) {
            this.restSequence = 8;
        }
        this.setSequence(this.restSequence);
        this.pendingDamage = 0;
    }

    public final void takeMpDamage() {
        // Subtracts pendingDamage, the same amount that takeDamage uses, and does not clamp at 0.
        GameScreen.heroes[this.id].curMp -= this.pendingDamage;
        this.pendingDamage = 0;
    }

    public final void heal() {
        GameScreen.heroes[this.id].curHp += this.pendingHeal;
        if (GameScreen.heroes[this.id].curHp > GameScreen.heroes[this.id].totalMaxHp) {
            GameScreen.heroes[this.id].curHp = GameScreen.heroes[this.id].totalMaxHp;
        }
        // Every heal re-enables the player, so a hero at 0 HP is revived even when pendingHeal is
        // 0; pendingHeal is not cleared here.
        if (GameScreen.heroes[this.id].curHp < 30 * GameScreen.heroes[this.id].totalMaxHp / 100) {
            this.restSequence = 8;
            this.enabled = true;
        } else {
            this.restSequence = 0;
            this.enabled = true;
        }
        this.setSequence(this.restSequence);
    }

    public final void restoreMp() {
        GameScreen.heroes[this.id].curMp += this.pendingMpRestore;
        if (GameScreen.heroes[this.id].curMp > GameScreen.heroes[this.id].totalMaxMp) {
            GameScreen.heroes[this.id].curMp = GameScreen.heroes[this.id].totalMaxMp;
        }
    }

    public final void addExp(int exp) {
        // The total is updated at once; pendingExp just keeps the last amount added.
        this.pendingExp = exp;
        GameScreen.heroes[this.id].exp += this.pendingExp;
    }
}
