/*
 * Adds the meld table used for scoring to the plain pile behaviour.
 */
package com.melvarex.games.minhato;

public class MeldPile extends CardPile {
    public MeldPile(String name) {
        super(name);
    }

    /**
     * Each mask matches flag bits set in CardDeck.cardInfos. For example, 0x0800 appears on five
     * cards there, matching O-GONG's count of 5. Entries run from most to fewest points.
     */
    @SuppressWarnings("SpellCheckingInspection")
    static final MeldType[] meldTypes = {
        new MeldType(0x0800, "O-GONG", 5, 200),
        new MeldType(0x0200, "IN-HO-SKIK-KA", 4, 150),
        new MeldType(0x0400, "IL-E-SAM", 3, 100),
        new MeldType(0x0100, "DAY-PO", 3, 100),
        new MeldType(0x0040, "GO-TO-RI", 3, 50),
        new MeldType(0x0080, "SKIK-KA", 3, 50),
        new MeldType(0x0004, "CHO-DON", 3, 30),
        new MeldType(0x0002, "CHUNG-DON", 3, 30),
        new MeldType(0x0001, "HUNG-DON", 3, 30),
        new MeldType(0x0008, "CHO-SI-MA", 4, 20),
        new MeldType(0x0010, "PUNG-SI-MA", 4, 20),
        new MeldType(0x0020, "BE-SI-MA", 4, 20)
    };

    /**
     * The shared array itself is returned, so a change made through it is seen by every caller.
     */
    public static MeldType[] getMeldTypes() {
        return meldTypes;
    }

    public static class MeldType {
        public int cardMask;
        public String label;
        public int cardCount;
        public int points;

        public MeldType(int cardMask, String label, int cardCount, int points) {
            this.cardMask = cardMask;
            this.label = label;
            this.cardCount = cardCount;
            this.points = points;
        }
    }
}
