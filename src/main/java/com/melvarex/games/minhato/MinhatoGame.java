/*
 * Runs a card-matching game whose layout, deal and turn order are written for two, three or four
 * seats. It keeps a hand and a won pile for each seat, plus a shared draw pile and play area, and
 * moves through shuffling, dealing, each seat's hand and draw turns, and the end of the game.
 * tick() drives it: it plays any queued animation, then advanceState() copies nextState into state
 * and does that state's work, or, when nothing is pending outside a local turn, asks a seat for
 * its move. Local touches pick a card, drag it and drop it on a matching play-area card or an
 * empty spot, which sets nextState. The table travels as newline-separated text keyed by GS, NS,
 * PA, DR, PC, H, W and Q lines, written by serializeState() and read whole by loadState() or as an
 * animated diff by applyServerState(), while playComputerMove() plays one move on the live piles,
 * serializes the result and reloads the saved text.
 */
package com.melvarex.games.minhato;

import android.util.Log;

import com.melvarex.games.movement.AnimationQueue;
import com.melvarex.games.movement.Formation;
import com.melvarex.games.movement.Piece;
import com.melvarex.games.movement.Point2;
import com.melvarex.games.movement.Rect2;
import com.melvarex.games.api.Game;
import com.melvarex.games.api.GameView;
import com.melvarex.games.api.Renderer;
import com.melvarex.games.api.Sequencer;
import com.melvarex.games.api.Settings;
import com.melvarex.games.minhato.android.ComputerPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MinhatoGame implements GameView {

    /**
     * Static, so every instance shares the display that setGame() sets; layout, drawing, sound and
     * logging code all read it, so setGame() must run before any of them.
     */
    private static Game display;
    /**
     * Seat settings indexed by seat number: seat 0 plays in HAND1 and DRAW1, seat 1 in HAND2 and
     * DRAW2, and so on.
     */
    private Settings[] players;
    private MeldPile[] hands;
    /**
     * One won pile per seat. With partners, captures go to index seat % 2, so seats 0 and 2 share
     * pile 0 and seats 1 and 3 share pile 1.
     */
    private PlayerHand[] wonPiles;
    private CardDeck deck = null;
    /**
     * Seat that is dealt to first and takes the first turn; -1 until startNewGame() sets it to the
     * local seat, then the winner of a scored game.
     */
    private int leadPlayer = -1;
    private DrawPile drawPile = new DrawPile();
    private MeldPile highlights = new MeldPile("highlights"); // cards that changed owners
    private CenteredPile playArea = new CenteredPile("Play Area");
    /**
     * Card the local seat pressed and is dragging; handleRelease() resolves it and
     * clearSelection() drops it.
     */
    private Piece heldCard = null;
    /**
     * Card drawn last by drawTable(), so it shows above the others.
     */
    private Piece hoverCard = null;
    /**
     * Holds every card of one deal so they can be animated out of the draw pile afterwards; the
     * largest deals are (10 + 4) × 2 = 28 and (5 + 2) × 4 = 28 cards, within the 48 slots.
     */
    private Piece[] dealtCards = new Piece[10*4 + 8];
    /**
     * Seat of the local player: it picks the bottom hand region, the turns that accept touches and
     * the Settings that receives pushed state.
     */
    private int localIndex;
    private boolean deckOnRight;
    /**
     * Where the held card started, so a rejected drop can slide it back.
     */
    private int originX;
    private int originY;
    /**
     * Half the held card's sprite size, so a drag keeps the card centered under the finger.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private Sequencer shuffleSound;
    private Sequencer dealSound;
    private Sequencer drawSound;
    private Sequencer handSound;
    private Sequencer playerSound;
    private Sequencer opponentSound;
    private Sequencer winSound;
    private Sequencer loseSound;
    private String message;
    /**
     * True while playComputerMove() edits the live piles, so the won-pile listeners skip their
     * delayed formation display and sound.
     */
    private boolean snapshotting = false;
    private boolean partnered;
    private AnimationQueue pendingAnimation;
    private long lastTouchTime;
    /**
     * True while layoutPile() has one won pile spread over the screen; drawTable() then draws only
     * that pile, advanceState() and drags wait, and the next release closes it.
     */
    private boolean pileHighlighted;
    private PlayerHand highlightedPile;
    private Piece chosenCard;
    private Piece pairedCard;
    /**
     * Draw-pile card turned up for the local seat's draw turn; advanceState() clears it on any
     * other turn.
     */
    private Piece drawnCard;
    /**
     * State to enter on the next advanceState(); null means nothing is pending.
     */
    private GameState nextState;
    /**
     * Set by applyServerState() so that, on reaching the next hand state, advanceState() clears it
     * instead of pushing the state just received back to the local player.
     */
    private boolean animating;
    private GameState state = GameState.SHUFFLING;
    private boolean scored = false;

    /**
     * Seats are taken in the order given; each gets an empty hand and an empty won pile named
     * after its label.
     */
    public MinhatoGame(boolean partnered, Settings... players) {
        this.deck = CardDeck.getDeck();
        this.partnered = partnered;
        this.players = players;
        this.hands = new MeldPile[players.length];
        this.wonPiles = new PlayerHand[players.length];
        for (int p = 0; p < players.length; p++) {
            this.hands[p] = new MeldPile(players[p].getLabel());
            this.wonPiles[p] = new PlayerHand(players[p].getLabel());
            // With partners, piles 0 and 1 are named after both teammates, seat p and seat p + 2,
            // which reads players[2] and players[3], so a partnered game needs four seats.
            if (partnered && (p < 2))
                wonPiles[p].setName(players[p].getLabel() + " & " + players[p + 2].getLabel());
            Log.i(getClass().getSimpleName(), String.format(Locale.US, "hands[%d].name = %s, wins[%d].name = %s", p, this.hands[p].getName(), p, wonPiles[p].getName()));
            if (players[p].isLocal()) {
                // localIndex ends on the last local seat; if none is local it stays 0.
                localIndex = p;
            }
        }
        for (int w = 0; w < wonPiles.length; w++) { // attach meld listeners to the won piles
            PlayerHand.HandListener listener;
            PlayerHand pile;
            // A won pile gets the local listener when its own seat is local, or, with partners,
            // when the partner's seat (w + 2) % 4 is local. Every other pile gets the opponent
            // listener.
            if (players[w].isLocal() || partnered && players[(w + 2) % 4].isLocal())
            {
                Log.i(getClass().getSimpleName(), String.format(Locale.US, "local-regular: %s playerListener", wonPiles[w].getName()));
                listener = new PlayerHand.HandListener() {
                    @Override
                    public void onMeldAdded(final Formation formation) {
                        if (!snapshotting) {
                            // Each new meld starts its own Timer; after 100 ms its background
                            // thread hands the formation to the display, plays the local sound and
                            // cancels the timer so the thread ends.
                            final Timer timer = new Timer();
                            TimerTask animationTask = new TimerTask() {
                                @Override
                                public void run() {
                                    display.addFormation(formation);
                                    if (display.shouldPlaySound()) {
                                        playerSound.play();
                                    }
                                    timer.cancel();
                                }
                            };
                            timer.schedule(animationTask, 100);
                        }
                    }
                };
                pile = wonPiles[w];
            } else {
                Log.i(getClass().getSimpleName(), String.format(Locale.US, "remote-regular: %s opponentListener", wonPiles[w].getName()));
                // Same delayed display as the local listener, but with the opponent sound.
                listener = new PlayerHand.HandListener() {
                    @Override
                    public void onMeldAdded(final Formation formation) {
                        if (!snapshotting) {
                            final Timer timer = new Timer();
                            TimerTask animationTask = new TimerTask() {
                                @Override
                                public void run() {
                                    display.addFormation(formation);
                                    if (display.shouldPlaySound()) {
                                        opponentSound.play();
                                    }
                                    timer.cancel();
                                }
                            };
                            timer.schedule(animationTask, 100);
                        }
                    }
                };
                pile = wonPiles[w];
            }
            // Each won pile gets exactly one of the two listeners.
            pile.addListener(listener);
        }
    }

    /**
     * Chooses the hand card to play from the arrays filled by scoreCandidates(), returning its
     * index or -1. Cards with no play-area match, or whose column would reach four of a kind, are
     * skipped. Until a flagged card is held, a higher score wins and a flagged card wins a tie;
     * after that only flagged cards can replace it. Example: scores {3, 5, 5} and flags {0, 0, 1}
     * take card 0 on 3, card 1 on 5, then card 2 on the tie because it is flagged, so 2 is
     * returned.
     */
    private int pickBestCard(CardPile pile, int[] scores, int[] matchIndices, int[] flags) {
        int found = -1;
        int maxFlags = 0;
        int maxScore = -1;
        for (int c = 0; c < pile.getSize(); c++) {
            if ((matchIndices[c] == -1) || isFourOfKind(pile, c)) {
                continue;
            }
            if (maxFlags != 0) {
                // Once a flagged pick is held, another flagged card replaces it on a higher score,
                // or at any score when it has a bit of 0x38 set, so the last such card wins.
                if ((flags[c] != 0) && ((scores[c] > maxScore) || ((flags[c] & 0x38) != 0b000000))) {
                    found = c;
                    maxScore = scores[c];
                    maxFlags = flags[c];
                }
                continue;
            }
            if (flags[c] != 0) {
                if (scores[c] >= maxScore) {
                    found = c;
                    maxScore = scores[c];
                    maxFlags = flags[c];
                }
            } else if (scores[c] > maxScore) {
                found = c;
                maxScore = scores[c];
                maxFlags = flags[c];
            } else if ((scores[c] == maxScore) && (flags[c] != 0)) {
                found = c;
                maxFlags = flags[c];
            }
        }
        return found;
    }

    /**
     * Adds each seat's won-pile score and other meld points into scores, which callers pass as
     * fresh zero arrays, fills lines with "name: score" plus any meld names, sets message and
     * returns the winning seat or -1 on a tie. Only the s == p pass adds, so each seat is counted
     * once.
     */
    private int tallyScores(int[] scores, String[] lines) {
        for (int s = 0; s < players.length; s++) {
            for (int p = 0; p < players.length; p++) {
                if (s == p) {
                    scores[s] += wonPiles[s].getScore() + wonPiles[s].getOtherMeldPoints();
                }
            }
        }
        for (int i = 0; i < wonPiles.length; i++) {
            lines[i] = wonPiles[i].getName() + ": " + Integer.toString(scores[i]);
            if (wonPiles[i].getMeldNames().length() > 0) {
                lines[i] = lines[i] + " - " + wonPiles[i].getMeldNames();
            }
        }
        int high = 0;
        if (players.length == 2) {
            // wp1 is the higher-scoring seat and wp2 the other, both -1 on a tie. Example: scores
            // {40, 25} give wp1 = 0, wp2 = 1, a message naming seat 0 with "won 40-25!" and a
            // return of 0.
            int wp1 = scores[0] > scores[1] ? 0 : scores[1] > scores[0] ? 1 : -1;
            int wp2 = scores[0] > scores[1] ? 1 : scores[1] > scores[0] ? 0 : -1;
            if (wp1 != -1) {
                message = players[wp1].getLabel() + " won " + Integer.toString(scores[wp1]) + "-" + Integer.toString(scores[wp2]) + "!";
                high = wp1;
            } else {
                message = "Tie Game!";
                high = -1;
            }
        } else {
            // With three or four seats the first seat holding the top score wins: {5, 5, 3} names
            // seat 0. "Tie Game!" is given only when all seats are equal, or with partners when
            // the two team piles are. This branch reads scores[2], so it expects at least three
            // seats.
            int maxScore = scores[high];
            message = players[high].getLabel();
            if (scores[1] > maxScore) {
                high = 1;
                maxScore = scores[high];
                message = players[high].getLabel();
            }
            if (scores[2] > maxScore) {
                high = 2;
                maxScore = scores[high];
                message = players[high].getLabel();
            }
            if ((players.length > 3) && (scores[3] > maxScore)) {
                high = 3;
                message = players[high].getLabel();
            }
            message += " won!";
            if ((scores[0] == scores[1]) && (partnered || ((scores[0] == scores[2]) && ((players.length == 3) || ((players.length > 3) && (scores[0] == scores[3])))))) {
                message = "Tie Game!";
                high = -1;
            }
        }
        return high;
    }

    /**
     * Returns a one-card-wide square at the right end of a hand's region, used as that seat's name
     * square for drawing and for press and release hits. It sits above the screen's middle for a
     * hand in the top half and below it otherwise. Example: screen height 800 and card width 60
     * put the middle at 400; a top hand gets top 245 and bottom 305, a bottom hand top 495 and
     * bottom 555.
     */
    private Rect2 handBounds(int pid, MeldPile hand) {
        Piece card = CardDeck.getDeck().getCard(0);
        int width = card.getSpriteWidth();
        int height = display.getBounds().getHeight() / 2;
        if (hand.getRegion().top < height) {
            return new Rect2(hand.getRegion().right - width - 5,
                height - (3 * width + 5) + (width / 2),
                hand.getRegion().right - 5,
                height - (2 * width + 5) + (width / 2));
        } else {
            return new Rect2(hand.getRegion().right - width - 5,
                height + width + 5 + (width / 2),
                hand.getRegion().right - 5,
                height + (2 * width + 5) + (width / 2));
        }
    }

    /**
     * Each seat's HAND state is followed by its DRAW state and then the next seat's HAND; after
     * the last seat's draw it wraps to HAND1. Example with three seats: DRAW2 gives HAND3 and
     * DRAW3 gives HAND1, while DRAW1 always gives HAND2. States outside the turn cycle give null.
     */
    private GameState advanceTurn(GameState currentState) {
        GameState newState = null;
        switch (currentState) {
            case DRAW1:
                newState = GameState.HAND2;
                break;
            case HAND1:
                newState = GameState.DRAW1;
                break;
            case DRAW2:
                if (players.length > 2) {
                    newState = GameState.HAND3;
                } else {
                    newState = GameState.HAND1;
                }
                break;
            case HAND2:
                newState = GameState.DRAW2;
                break;
            case DRAW3:
                if (players.length > 3) {
                    newState = GameState.HAND4;
                } else {
                    newState = GameState.HAND1;
                }
                break;
            case HAND3:
                newState = GameState.DRAW3;
                break;
            case DRAW4:
                newState = GameState.HAND1;
                break;
            case HAND4:
                newState = GameState.DRAW4;
                break;
        }
        return newState;
    }

    /**
     * Steps through the won piles in seat order: null gives pile 0 and the last seat's pile gives
     * null, so callers loop until null. Only games of three or four seats step past pile 1.
     */
    private PlayerHand nextPile(PlayerHand currentPile) {
        PlayerHand newPile = null;
        if (currentPile == null) {
            newPile = wonPiles[0];
        } else if (currentPile == wonPiles[0]) {
            newPile = wonPiles[1];
        } else if (players.length == 3) {
            if (currentPile == wonPiles[1]) {
                newPile = wonPiles[2];
            }
        } else if (players.length == 4) {
            if (currentPile == wonPiles[1]) {
                newPile = wonPiles[2];
            } else if (currentPile == wonPiles[2]) {
                newPile = wonPiles[3];
            }
        }
        return newPile;
    }

    /**
     * Same seat-order stepping as nextPile(), over the hands.
     */
    private MeldPile nextHand(MeldPile currentHand) {
        MeldPile newHand = null;
        if (currentHand == null) {
            newHand = hands[0];
        } else if (currentHand == hands[0]) {
            newHand = hands[1];
        } else if (players.length == 3) {
            if (currentHand == hands[1]) {
                newHand = hands[2];
            }
        } else if (players.length == 4) {
            if (currentHand == hands[1]) {
                newHand = hands[2];
            } else if (currentHand == hands[2]) {
                newHand = hands[3];
            }
        }
        return newHand;
    }

    /**
     * Builds one serialized line, the prefix then the state's code and a newline, such as a GS
     * line; a null state gives null.
     */
    private String formatState(String prefix, GameState state) {
        String result = null;
        if (state != null) {
            result = prefix + state.getCode() + "\n";
        }
        return result;
    }

    /**
     * For each hand card, scans the play area for cards of the same column and keeps one: its
     * play-area index in matchingCards, the row sum in scores and the OR of both masks in flags. A
     * card with no match keeps -1, 0 and 0. A later play-area card can replace an earlier pick, so
     * the result depends on play-area order.
     */
    private void scoreCandidates(CardPile hand, int[] scores, int[] matchingCards, int[] flags) {
        for (int c = 0; c < hand.getSize(); c++) {
            Piece card = hand.getCard(c);
            scores[c] = 0;
            matchingCards[c] = -1;
            flags[c] = 0b000000;
            for (int a = 0; a < playArea.getSize(); a++) {
                Piece adjacent = playArea.getCard(a);
                if (adjacent.getColumn() == card.getColumn()) {
                    int handVal = card.getRow();
                    int areaVal = adjacent.getRow();
                    // Two unmasked cards replace the pick on an equal or higher sum, except that
                    // an equal sum never replaces a masked pair already held.
                    if ((card.getMask() == 0) && (adjacent.getMask() == 0)) { // both regular cards
                        if (handVal + areaVal >= scores[c]) {
                            if ((flags[c] > (card.getMask() | adjacent.getMask())) && (handVal + areaVal <= scores[c])) {
                                continue;
                            }
                            scores[c] = handVal + areaVal;
                        } else {
                            continue;
                        }
                    } else {
                        // A pair with any mask replaces an unflagged pick at any sum, and a
                        // flagged pick only on a higher sum. Example: a hand card of row 3 against
                        // area cards of row 2 (unmasked) then row 1 (mask 4) in its column first
                        // records score 5 and flags 0, then score 4, flags 4 and index 1.
                        if (flags[c] == 0) {
                            scores[c] = handVal + areaVal;
                        } else if (handVal + areaVal > scores[c]) {
                            scores[c] = handVal + areaVal;
                        } else {
                            continue;
                        }
                    }
                    matchingCards[c] = a;
                    flags[c] = card.getMask() | adjacent.getMask();
                }
            }
        }
    }

    /**
     * Moves every card of the given column into wins: the draw pile's top card if it matches, then
     * each matching hand card, then, through gatherRank(), each matching play-area card.
     */
    private void collectMatches(CardPile hand, CardPile wins, int column) {
        Piece card;
        if (drawPile.takeTop(false).getColumn() == column) { // top card of draw pile is a match
            card = drawPile.takeTop(true);
            moveCard(wins, drawPile, card);
        }
        for (int i = 0; i < hand.getSize(); i++) {
            if (hand.getCard(i).getColumn() == column) {
                card = hand.getCard(i);
                moveCard(wins, hand, card);
                // moveCard() removed the card and shifted the later ones down, so the same index
                // is checked again.
                i--;
            }
        }
        gatherRank(wins, column);
    }

    /**
     * Queues a raised teleport to the card's current spot and then a move to
     * newPile.nextPosition(), and only then transfers the card between piles. The destination is
     * read before addCard(), and while dealing each move also gets the deal sound.
     */
    private void moveCard(CardPile newPile, CardPile oldPile, Piece card) {
        Point2 origin = card.getPosition();
        Point2 dest = newPile.nextPosition();
        card.raise();
        animator().queueTeleport(card, origin.x, origin.y, true);
        animator().queueMove(card, dest.x, dest.y);
        oldPile.removeCard(card);
        newPile.addCard(card);
        if (display.shouldPlaySound() && (state == GameState.DEALING)) {
            animator().attachCallback(dealSound);
        }
    }

    /**
     * For each column the hand holds four times, raises those cards, moves them with the rest of
     * their column into wins via collectMatches(), records the four of a kind and shows a
     * 100-point formation for it.
     */
    private void collectQuads(MeldPile hand, PlayerHand wins) {
        for (int i = 0; i < hand.getSize(); i++) {
            int rank = hand.getCard(i).getColumn();
            if (hand.countByValue(rank) == 4) {
                for (int r = 0; r < hand.getSize(); r++) {
                    if (hand.getCard(r).getColumn() == rank) {
                        hand.getCard(r).raise();
                    }
                }
                collectMatches(hand, wins, rank);
                wins.addFourOfAKind(rank);
                awardQuad(wins, rank);
            }
        }
    }

    /**
     * Cards are placed from the bottom-right corner in a snake: leftward along a row, then one row
     * step up with the direction reversed, so each row starts above the last card of the row
     * below. handlePress() calls it only for a pile holding the pressed card, so getCard(0)
     * exists.
     */
    private void layoutPile(PlayerHand hand) {
        // lay the pile's cards out in rows across the screen, shrinking the row height to fit
        int width = hand.getCard(0).getSpriteWidth();
        int height = hand.getCard(0).getSpriteHeight();
        Rect2 bounds = display.getBounds();
        int x = bounds.right;
        int y = bounds.bottom;
        int cardsPerRow = bounds.getWidth() / width;
        int colStep = width * -1;
        int rowHeight;
        // The rows needed are size / cardsPerRow + 1; when they would not fit, rows overlap.
        // Example: a 600 × 240 screen with 60 × 90 cards fits 10 per row, and 25 cards need 3 rows
        // or 270 px, so rowHeight becomes 240 / 3 - 4 = 76.
        if ((hand.getSize() / cardsPerRow + 1) * height > bounds.getHeight()) {
            rowHeight = (display.getBounds().getHeight() / (hand.getSize() / cardsPerRow + 1)) - 4; // 4 = padding
        } else {
            rowHeight = height;
        }
        int rowStep = rowHeight * -1;
        x = x - width;
        y = y - height;
        for (int c = 0; c < hand.getSize(); c++) {
            animator().queueTeleport(hand.getCard(c), x, y, true);
            if ((c + 1) % cardsPerRow == 0) {
                colStep *= -1;
                y += rowStep;
            } else {
                x += colStep;
            }
        }
        // drawTable() now shows only this pile until the next release calls releaseHighlight().
        pileHighlighted = true;
        highlightedPile = hand;
    }

    /**
     * Gathers every card of that column in the pile into a 100-point "4 of a Kind" formation and
     * hands it to the display.
     */
    private void awardQuad(PlayerHand pile, int column) {
        Formation formation = new Formation(pile.getName(), 100, "4 of a Kind", 4);
        for (Piece card : pile.cards) {
            if (card.getColumn() == column) {
                formation.addMember(card);
            }
        }
        display.addFormation(formation);
    }

    /**
     * Counts the column in the given pile and in the play area, plus the same seat's won pile when
     * the pile is one of the seat hands, and reports whether the total is exactly 4. Example: two
     * in hand, one in the play area and one already won make 4. For the draw pile or a scratch
     * pile no won pile is counted.
     */
    private boolean isFourOfKind(CardPile hand, int index) {
        int column = hand.getCard(index).getColumn();
        int total = hand.countByValue(column) + playArea.countByValue(column);
        boolean result;
        for (int p = 0; p < players.length; p++) {
            if (hand == hands[p]) {
                total += wonPiles[p].countByValue(column);
            }
        }
        result = total == 4;
        return result;
    }

    /**
     * Applies received table text and returns the state to enter. Null text gives WAITING; while
     * waiting the text is loaded outright; otherwise it is parsed into fresh piles, compared with
     * the current ones and each moved card is animated to its new pile. An unrecognized line, or
     * every card having been won, gives END_GAME.
     */
    private GameState applyServerState(String opponentResponseState) {
        GameState newState = GameState.WAITING;
        if (opponentResponseState != null) {
            if (state == GameState.WAITING) {
                loadState(opponentResponseState);
                newState = nextState;
            } else {
                MeldPile[] newHands = new MeldPile[players.length];
                PlayerHand[] newWins = new PlayerHand[players.length];
                CenteredPile newPlayArea = new CenteredPile("PA");
                DrawPile newDrawPile = new DrawPile();
                int newPlayerCount;
                newState = nextState;
                // Set before the next hand state is reached, so advanceState() does not push this
                // received state back.
                animating = true;
                lastTouchTime = System.currentTimeMillis();
                // String.split drops trailing empty strings, so the newline that ends
                // serializeState() output adds no empty line.
                for (String line : opponentResponseState.split("\\n")) {
                    if (line.startsWith("NS")) {
                        // NS sets the result; GS and Q lines are passed over on this path.
                        newState = parseStateToken("NS", line);
                    } else if (line.startsWith("H") && (seatIndex(line, players.length) != -1)) {
                        int index = seatIndex(line, players.length);
                        newHands[index] = new MeldPile(line.substring(0, 2));
                        newHands[index].restoreState(line.substring(0, 2), line);
                    } else if (line.startsWith("W") && (seatIndex(line, players.length) != -1)) {
                        int index = seatIndex(line, players.length);
                        newWins[index] = new PlayerHand(line.substring(0, 2));
                        newWins[index].restoreState(line.substring(0, 2), line);
                    } else if (line.startsWith("DR")) {
                        newDrawPile.restoreState("DR", line);
                    } else if (line.startsWith("PA")) {
                        newPlayArea.restoreState("PA", line);
                    } else if (line.startsWith("PC")) {
                        // A differing player count is only logged.
                        newPlayerCount = Integer.parseInt(line.substring("PC".length()));
                        if (newPlayerCount != players.length) {
                            display.log("animateNewState: got player count of " + String.valueOf(newPlayerCount) + ", but expected " + String.valueOf(players.length));
                        }
                    } else if ((!line.startsWith("GS") && !line.startsWith("Q")) || line.startsWith("H") || line.startsWith("W")) {
                        display.log("Unrecognized state data: " + line);
                        newState = GameState.END_GAME;
                        return newState;
                    }
                }
                // The generic arrays are unchecked; a seat with no H or W line keeps a null entry
                // and is skipped below.
                List<Piece>[] newMelds = new List[players.length];
                List<Piece>[] newHandCards = new List[players.length];
                for (int p = 0; p < players.length; p++) { // collect the cards that changed in each hand and meld
                    if (newHands[p] != null) {
                        newHandCards[p] = hands[p].collectFrom(newHands[p]);
                    }
                    if (newWins[p] != null) {
                        newMelds[p] = wonPiles[p].collectFrom(newWins[p]);
                    }
                }
                List<Piece> playAreaCards = playArea.collectFrom(newPlayArea);
                List<Piece> drawCards = drawPile.collectFrom(newDrawPile);
                highlights.clear();
                for (int p = 0; p < players.length; p++) {  // update player hands
                    if (newHandCards[p] != null) {
                        for (Piece card : newHandCards[p]) {
                            // With partners, seat p's captures are looked up in team pile p % 2. A
                            // hand card found there is animated onto the first card of its column
                            // in playAreaCards.
                            if ((newMelds[partnered ? p % 2 : p] != null) && newMelds[partnered ? p % 2 : p].contains(card)) {
                                for (Piece centerCard : playAreaCards) {
                                    if (card.getColumn() == centerCard.getColumn()) {
                                        Point2 oldPosition = centerCard.getPosition();
                                        animator().queueAttack(card, centerCard);
                                        card.raise();
                                        centerCard.raise();
                                        animator().queueMove(card, oldPosition.x, oldPosition.y);
                                        card.moveTo(oldPosition);
                                        if (display.shouldPlaySound()) {
                                            animator().attachCallback(drawSound);
                                        }
                                        break;  // only the first matching play-area card
                                    }
                                }
                            } else if (playAreaCards.contains(card)) { // card moves from a hand to the play area
                                animator().queueAttack(card, null);
                                card.raise();
                                moveCard(playArea, hands[p], card);
                            }
                            highlights.addCard(card);
                        }
                    }
                }
                // A draw-pile card found in any seat's new meld is moved onto each card of its
                // column in playAreaCards, ending on the last one; with none it is parked in the
                // play area.
                for (Piece card : drawCards) {  // handle updates from draw pile
                    card.raise();
                    boolean bridged = false;
                    for (int p = 0; p < players.length; p++) {
                        if ((newMelds[p] != null) && newMelds[p].contains(card)) {
                            for (Piece centerCard : playAreaCards) {
                                if (card.getColumn() == centerCard.getColumn()) {
                                    bridged = true;
                                    Point2 oldPosition = centerCard.getPosition();
                                    animator().queueAttack(card, centerCard);
                                    card.raise();
                                    centerCard.raise();
                                    animator().queueMove(card, oldPosition.x, oldPosition.y);
                                    card.moveTo(oldPosition);
                                    if (display.shouldPlaySound()) {
                                        animator().attachCallback(drawSound);
                                    }
                                }
                            }
                        }
                    }
                    if (!bridged) {  // no match, park in play area
                        animator().queueAttack(card, null);
                        moveCard(playArea, drawPile, card);
                    }
                    highlights.addCard(card);
                }
                // Every card of each new meld is then moved into its won pile from wherever it
                // still sits: the seat's hand, the play area or the draw pile. With partners both
                // teammates walk the same team meld.
                for (int p = 0; p < players.length; p++) { // update player melds
                    if (newMelds[partnered ? p % 2 : p] != null) {
                        for (Piece card : newMelds[partnered ? p % 2 : p]) {
                            if (hands[p].contains(card)) { // card moves from hand to a meld
                                moveCard(wonPiles[partnered ? p % 2 : p], hands[p], card);
                            } else if (playAreaCards.contains(card) && playArea.contains(card)) { // card moves from play area to a meld; the partner's pass finds it moved
                                moveCard(wonPiles[partnered ? p % 2 : p], playArea, card);
                            } else if (drawCards.contains(card)) {
                                if (playArea.contains(card)) {
                                    moveCard(wonPiles[partnered ? p % 2 : p], playArea, card);
                                } else if (drawPile.contains(card)) {
                                    moveCard(wonPiles[partnered ? p % 2 : p], drawPile, card);
                                }
                            }
                            if (!highlights.contains(card)) {
                                highlights.addCard(card);
                            }
                        }
                    }
                }
                // Scores refresh without sound.
                refreshUi(false);
                deck.hideAll();
                // When the game ends here animating is cleared, so advanceState() pushes END_GAME
                // to the local player.
                if (checkGameOver()) {
                    newState = GameState.END_GAME;
                    animating = false;
                }
            }
        }
        return newState;
    }

    /**
     * Reads the seat from the line's second character and returns -1 for a line under two
     * characters, a non-digit (Character.digit gives -1) or a seat at or above count. Example:
     * "W1" with two seats gives 1, "H3" gives -1.
     */
    private int seatIndex(String line, int count) {
        int index = line.length() > 1 ? Character.digit(line.charAt(1), 10) : -1;
        return index < count ? index : -1;
    }

    /**
     * Maps the text after the key to a state: PH, PD, RH and RD, in any case, give HAND1, DRAW1,
     * HAND2 and DRAW2; anything else goes to GameState.fromText, and a value it rejects is logged
     * and read as SHUFFLING.
     */
    static private GameState parseStateToken(String key, String line) {
        String value = line.substring(key.length(), line.length());
        if (value.equalsIgnoreCase("PH")) {
            return GameState.HAND1;
        } else if (value.equalsIgnoreCase("PD")) {
            return GameState.DRAW1;
        } else if (value.equalsIgnoreCase("RH")) {
            return GameState.HAND2;
        } else if (value.equalsIgnoreCase("RD")) {
            return GameState.DRAW2;
        }
        GameState newState;
        try {
            newState = GameState.fromText(value);
        } catch (IllegalArgumentException e) {
            display.log("Decode Error: " + e.getLocalizedMessage());
            newState = GameState.SHUFFLING;
        }
        return newState;
    }

    /**
     * Math.random() scaled to [0, Integer.MAX_VALUE) and truncated, then taken modulo the span max
     * + 1 - min, gives a value from min to max inclusive. Example: min 5 and max 95 give a span of
     * 91 and results from 5 to 95. max must be at least min.
     */
    private int randomInRange(int min, int max) {
        return min + (Double.valueOf(Math.random() * Integer.MAX_VALUE).intValue() % (max + 1 - min));
    }

    /**
     * Marks the held card and every play-area card of its column, and unmarks the other play-area
     * cards.
     */
    private void highlightMatches(Renderer renderer) {
        deck.hideAll();
        if ((heldCard != null) && (playArea != null)) {
            int column = heldCard.getColumn();
            for (int i = 0; i < playArea.getSize(); i++) {
                playArea.getCard(i).setMarked(playArea.getCard(i).getColumn() == column);
            }
        }
        if (heldCard != null) {
            heldCard.setMarked(true);
        }
    }

    /**
     * Cards per seat, and play-area cards dealt after each seat: 10 and 4 for two seats, 7 and 2
     * for three, 5 and 2 for four, and 10 and 4 for any other count.
     */
    private void dealCards() {
        int destX = drawPile.getRegion().left + 12;
        int destY = drawPile.getRegion().top + 12;
        int cardsPerPlayer;
        int centerCards;
        switch (players.length) {
            case 2:
                cardsPerPlayer = 10;
                centerCards = 4;
                break;
            case 3:
                cardsPerPlayer = 7;
                centerCards = 2;
                break;
            case 4:
                cardsPerPlayer = 5;
                centerCards = 2;
                break;
            default:
                cardsPerPlayer = 10;
                centerCards = 4;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < players.length; i++) {
            order.add(i);
        }
        // Rotating by -leadPlayer puts the lead seat first. Example: three seats with leadPlayer 1
        // give the order [1, 2, 0].
        Collections.rotate(order, -leadPlayer);
        int index = 0;
        for (int h = 0; h < players.length; h++) {
            CardPile pile = hands[order.get(h)];
            for (int i = 0; i < cardsPerPlayer; i++) {
                // takeTop gets true only when dealing to the local hand.
                dealtCards[index] = drawPile.takeTop(pile == hands[localIndex]);
                pile.addCard(dealtCards[index]);
                drawPile.removeCard(dealtCards[index]);
                index++;
            }
            // Center cards follow each seat's cards, so the play area ends with centerCards ×
            // seats: 8 for two or four seats, 6 for three.
            for (int j = 0; j < centerCards; j++) {
                dealtCards[index] = drawPile.takeTop(true);
                dealtCards[index].setVisible(false);
                playArea.addCard(dealtCards[index]);
                drawPile.removeCard(dealtCards[index]);
                index++;
            }
        }
        // Laying out first gives each card its final position; the loop below reads it, puts the
        // card at the draw pile's corner plus 12 px and queues a move back to it.
        layoutPiles();
        for (int i = 0; i < index; i++) {  // animate each dealt card from the draw pile to its place
            int x = dealtCards[i].getX();
            int y = dealtCards[i].getY();
            dealtCards[i].setPosition(destX, destY);
            animator().queueMove(dealtCards[i], x, y);
            if (display.shouldPlaySound()) {
                animator().attachCallback(dealSound);
            }
        }
        // DEAL_COMPLETED is entered once tick() has played the deal animation.
        nextState = GameState.DEAL_COMPLETED;
    }

    private void completeDeal() {
        // leadPlayer -1 is treated as seat 0, as for the first turn below. With partners the
        // cards go to the team pile.
        int lead = (leadPlayer == -1) ? 0 : leadPlayer;
        // Any column whose four cards all lie in the play area goes to the lead seat's won pile,
        // the team pile with partners; then each seat's four-of-a-kind hands are collected.
        for (int j = 0; j < playArea.getSize(); j++) {
            int rank = playArea.getCard(j).getColumn();
            if (playArea.countByValue(rank) == 4) {
                collectMatches(hands[lead], wonPiles[partnered ? lead % 2 : lead], rank);
                wonPiles[partnered ? lead % 2 : lead].addFourOfAKind(rank);
                awardQuad(wonPiles[partnered ? lead % 2 : lead], rank);
            }
        }
        for (int i = 0; i < players.length; i++) {
            collectQuads(hands[i], wonPiles[partnered ? i % 2 : i]);
        }
        // The first turn is the lead seat's hand state.
        if ((leadPlayer == 0) || (leadPlayer == -1)) {
            nextState = GameState.HAND1;
        } else if (leadPlayer == 1) {
            nextState = GameState.HAND2;
        } else if (leadPlayer == 2) {
            nextState = GameState.HAND3;
        } else if (leadPlayer == 3) {
            nextState = GameState.HAND4;
        }
    }

    /**
     * Places each card, in shuffled order, at a random spot at least 5 px inside the screen, shows
     * and raises it, and queues a teleport to the draw pile's top-left corner so the cards appear
     * to gather into a stack; the draw pile receives them in that order. DEALING follows.
     */
    private void shuffleDeck() {
        Piece card;
        int cardCount = deck.getCardCount();
        int maxX;
        int maxY;
        maxX = display.getBounds().getWidth() - (deck.getCard(0).getSpriteWidth() + 5);
        maxY = display.getBounds().getHeight() - (deck.getCard(0).getSpriteHeight() + 5);
        ArrayList<Integer> cards = deck.shuffledIndices();
        for (int i = 0; i < cardCount; i++) {
            int index = cards.get(i);
            card = deck.getCard(index);
            card.setPosition(randomInRange(5, maxX), randomInRange(5, maxY));
            card.setVisible(true);
            card.raise();
            animator().queueTeleport(card, drawPile.getRegion().left, drawPile.getRegion().top, false);  // stack them
            drawPile.addCard(card);
        }
        display.repaint();
        nextState = GameState.DEALING;
    }

    /**
     * Static reading of received text: "accepted" in any case gives WAITING, otherwise the state
     * of the first GS line, or null when there is none.
     */
    public static GameState parseState(String opponentAction) {
        GameState newState = null;
        if (opponentAction.equalsIgnoreCase("accepted")) {
            newState = GameState.WAITING;
        } else {
            for (String line : opponentAction.split("\\n")) {
                if (line.startsWith("GS")) {
                    newState = parseStateToken("GS", line);
                    break;
                }
            }
        }
        return newState;
    }

    /**
     * Sets the shared chosenCard and pairedCard for playComputerMove() and showHint(). Falls back
     * in order: the best scored match from pickBestCard(), then the first card whose column
     * reaches four of a kind, then the card with the lowest row.
     */
    private void chooseMove(CardPile pile) {
        int[] scores = new int[pile.getSize()];
        int[] matchingCards = new int[pile.getSize()];
        int[] flags = new int[pile.getSize()];
        int maxCard;
        chosenCard = null;
        pairedCard = null;
        scoreCandidates(pile, scores, matchingCards, flags);
        maxCard = pickBestCard(pile, scores, matchingCards, flags);
        if (maxCard == -1) {
            for (int k = 0; k < pile.getSize(); k++) {
                if (isFourOfKind(pile, k)) {
                    maxCard = k;
                    break;
                }
            }
        }
        if (maxCard == -1) { // no matches, so pick the card with the smallest row
            int minRow = 10000;
            for (int k = 0; k < pile.getSize(); k++) {
                if (pile.getCard(k).getRow() < minRow) {
                    minRow = pile.getCard(k).getRow();
                    maxCard = k;
                }
                // Among cards tied on the lowest row, a later unmasked card takes over. Example:
                // rows {4, 2 masked, 2 unmasked} end on index 2.
                if ((pile.getCard(k).getRow() == minRow) && (pile.getCard(k).getMask() == 0)) {
                    maxCard = k;
                }
            }
        }
        if (maxCard == -1) { // still nothing
            maxCard = 0;
        }
        chosenCard = pile.getCard(maxCard);
        chosenCard.raise();
        // pairedCard stays null when the chosen card has no card of its column in the play area.
        if (matchingCards[maxCard] != -1) {
            pairedCard = playArea.getCard(matchingCards[maxCard]);
        }
    }

    /**
     * A non-null queue means animation is pending: tick() runs it and then advances the state.
     * Taps on won piles are ignored until it is cleared.
     */
    private AnimationQueue animator() {
        if (pendingAnimation == null) {
            pendingAnimation = new AnimationQueue();
        }
        return pendingAnimation;
    }

    private void pushStateToPlayer() {
        // Sends the serialized table to the local seat's Settings.
        players[localIndex].pushState(serializeState());
    }

    @Override
    public void setTickRate(int speed) {
        // Static, so the rate applies to every AnimationQueue.
        AnimationQueue.tickRate = speed;
    }

    /**
     * True when the state is the given seat's hand or draw state; any other seat or state gives
     * false.
     */
    private boolean isTurnFor(int playerIndex) {
        boolean b = false;
        switch (playerIndex) {
            case 0:
                if ((state == GameState.HAND1) || (state == GameState.DRAW1)) {
                    b = true;
                }
                break;
            case 1:
                if ((state == GameState.HAND2) || (state == GameState.DRAW2)) {
                    b = true;
                }
                break;
            case 2:
                if ((state == GameState.HAND3) || (state == GameState.DRAW3)) {
                    b = true;
                }
                break;
            case 3:
                if ((state == GameState.HAND4) || (state == GameState.DRAW4)) {
                    b = true;
                }
                break;
        }
        return b;
    }

    private void releaseHighlight() {
        // Closes the spread view and asks the pile to lay its cards out again.
        pileHighlighted = false;
        highlightedPile.layoutCards();
    }

    /**
     * showScores runs with the display's sound set to force, but only when sound was on, and the
     * setting is restored afterwards. Example: sound on and force false mutes showScores; sound
     * off stays off either way.
     */
    private void refreshUi(boolean force) {
        boolean soundEnabled = display.isSoundEnabled();
        if (soundEnabled) {
            display.setSoundEnabled(force);
        }
        display.showScores(partnered, wonPiles);
        display.setSoundEnabled(soundEnabled);
    }

    /**
     * Sets END_GAME when the won piles together hold the whole deck. The result is also true when
     * nextState was already END_GAME.
     */
    private boolean checkGameOver() {
        int totalCards = 0;
        for (PlayerHand pile : wonPiles) {
            totalCards += pile.getSize();
        }
        if (totalCards == CardDeck.getDeck().getCardCount()) {
            display.log("Setting game over because all cards have been won");
            nextState = GameState.END_GAME;
        }
        return (nextState == GameState.END_GAME);
    }

    /**
     * scored keeps the sounds, dialog and lead change from repeating when END_GAME is visited
     * again; startNewGame() clears it for the next game. nextState is always set to WAITING.
     */
    private void finishGame() {
        if (!scored) {
            int[] allScores = new int[players.length];
            String[] scoreStrings = new String[players.length];
            int winner = tallyScores(allScores, scoreStrings);
            Sequencer completion = null;
            if ((winner != -1) && display.shouldPlaySound()) {
                // With partners the local side is team localIndex % 2, so local seat 3 wins with
                // team 1; without partners the winner must be the local seat.
                boolean friendWin = partnered && (winner == (localIndex % 2));
                boolean localWin = !partnered && (winner == localIndex);
                completion = friendWin || localWin ? winSound : loseSound;
                completion.play();
                leadPlayer = winner;
            }
            clearSelection();
            hoverCard = null;
            refreshUi(false);
            display.showScores(partnered, wonPiles);
            display.addEntities(localIndex, wonPiles);
            if (partnered) {
                // With partners only the two team piles and their lines are shown.
                display.startDialog(message, localIndex % 2, new String[] { scoreStrings[0], scoreStrings[1] }, new PlayerHand[] { wonPiles[0], wonPiles[1] });
            } else {
                display.startDialog(message, localIndex, scoreStrings, wonPiles);
            }
            display.repaint();
            scored = true;
        }
        nextState = GameState.WAITING;
    }

    /**
     * Only the first player that has a move for the current state is asked for it.
     */
    private void triggerAutoDraw() {
        boolean pushed = false;
        for (int p = 0; p < players.length; p++) {
            if (players[p].hasMove(state) && !pushed) {
                // The player's move text is applied as a diff; a null move leaves WAITING.
                nextState = applyServerState(players[p].getMove(this));
                pushed = true;
            }
        }
    }

    /**
     * Runs only while no pile is spread and a nextState is set.
     */
    private void advanceState() {
        if (!pileHighlighted && (nextState != null)) {
            if (!isLocalDrawTurn()){
                drawnCard = null;
            }
            boolean pushState = false;
            // On entering a hand state or END_GAME, a change that came from applyServerState()
            // just clears animating and any other change is pushed to the local player; the cards
            // that changed are then marked.
            if ((state != nextState) && ((nextState == GameState.HAND1) || (nextState == GameState.HAND2) || (nextState == GameState.HAND3) || (nextState == GameState.HAND4) || (nextState == GameState.END_GAME))) {
                if (animating) {
                    animating = false;
                } else {
                    pushState = true;
                }
                for (Piece card : highlights.cards) {
                    card.setMarked(true);
                }
                highlights.clear();
            }
            state = nextState;
            layoutPiles();
            refreshUi(false);
            display.repaint();
            // A local hand turn with an empty hand turns up the draw pile's top card and moves on
            // to the draw state.
            if (isLocalHandTurn()) {
                if (hands[localIndex].getSize() == 0) {
                    drawnCard = drawPile.takeTop(true);
                    if (drawnCard != null) {
                        animator().queueTeleport(drawnCard, drawnCard.getX(), drawnCard.getY(), true);
                    } else {
                        nextState = advanceTurn(state);
                    }
                    nextState = advanceTurn(state);
                }
            } else {
                // SHUFFLING, DEALING, DEAL_COMPLETED and END_GAME each do one-off work that sets a
                // new nextState; other states outside a local hand turn do nothing here.
                switch (state) {
                    case SHUFFLING:
                        display.showMessage("Shuffling...");
                        shuffleDeck();
                        break;
                    case DEALING:
                        display.showMessage("Dealing...");
                        dealCards();
                        break;
                    case DEAL_COMPLETED:
                        refreshUi(true);
                        completeDeal();
                        break;
                    case END_GAME:
                        finishGame();
                        break;
                }
            }
            if (pushState) {
                pushStateToPlayer();
            }
            // This is false only when END_GAME is already pending outside a local turn.
            if (isLocalHandTurn() || isLocalDrawTurn() || canAutoPlay()) {
                checkGameOver();
            }
        }
    }

    /**
     * True when no end is pending and the state is not a local turn, which includes the shuffle,
     * deal and waiting states.
     */
    private boolean canAutoPlay() {
        if (nextState == GameState.END_GAME) {
            return false;
        }
        return !isLocalDrawTurn() && !isLocalHandTurn();
    }

    private boolean isLocalDrawTurn() {
        // Both local-turn checks are false whenever seat 0 is a ComputerPlayer. Example:
        // localIndex 2 in DRAW3 with a human seat 0 gives true.
        return !(players[0] instanceof ComputerPlayer) && (((localIndex == 0) && (state == GameState.DRAW1)) || ((localIndex == 3) && (state == GameState.DRAW4)) || ((localIndex == 2) && (state == GameState.DRAW3)) || ((localIndex == 1) && (state == GameState.DRAW2)));
    }

    private boolean isLocalHandTurn() {
        return !(players[0] instanceof ComputerPlayer) && (((localIndex == 0) && (state == GameState.HAND1)) || ((localIndex == 3) && (state == GameState.HAND4)) || ((localIndex == 2) && (state == GameState.HAND3)) || ((localIndex == 1) && (state == GameState.HAND2)));
    }

    private void clearSelection() {
        // Drops the held card, unmarks every card in the deck and restarts the display.
        heldCard = null;
        for (int h = 0; h < deck.getCardCount(); h++) {
            deck.getCard(h).setMarked(false);
        }
        display.restart();
    }

    /**
     * Moves every play-area card of the column into wins; i-- rechecks the index the next card
     * shifts into.
     */
    private void gatherRank(CardPile wins, int column) {
        for (int i = 0; i < playArea.getSize(); i++) {
            if (playArea.getCard(i).getColumn() == column) {
                moveCard(wins, playArea, playArea.getCard(i));
                i--;
            }
        }
    }

    /**
     * Replaces the table with serialized text, returning false on an unrecognized line or a card
     * count that does not add up. Text starting "accepted" starts a new game and waits instead.
     */
    private boolean loadState(String text) {
        int wonQuads[] = new int[4];
        if (text.toLowerCase(Locale.US).startsWith("accepted")) {
            startNewGame();
            state = GameState.WAITING;
        } else {
            String[] lines = text.split("\\n");
            int reportedPlayers = -1;
            for (String line : lines) {
                if (line.startsWith("GS")) {
                    state = parseStateToken("GS", line);
                } else if (line.startsWith("NS")) {
                    nextState = parseStateToken("NS", line);
                } else if (line.startsWith("H") && (seatIndex(line, players.length) != -1)) {
                    int index = seatIndex(line, players.length);
                    // Each pile line clears and rebuilds its pile; a line for an out-of-range seat
                    // falls through to the unrecognized case.
                    hands[index].clear();
                    hands[index].restoreState(line.substring(0, 2), line);
                } else if (line.startsWith("W") && (seatIndex(line, players.length) != -1)) {
                    int index = seatIndex(line, players.length);
                    wonPiles[index].clear();
                    wonPiles[index].restoreState(line.substring(0, 2), line);
                } else if (line.startsWith("DR")) {
                    drawPile.clear();
                    drawPile.restoreState("DR", line);
                } else if (line.startsWith("PA")) {
                    playArea.clear();
                    playArea.restoreState("PA", line);
                } else if (line.startsWith("Q") && (seatIndex(line, Math.min(players.length, wonQuads.length)) != -1)) {
                    // A Q line gives a seat's four-of-a-kind count after its two-character key, so
                    // "Q02" is two for seat 0; at most four seats are kept.
                    wonQuads[seatIndex(line, Math.min(players.length, wonQuads.length))] = Integer.parseInt(line.substring(2));
                } else if (line.startsWith("PC")) {
                    reportedPlayers = Integer.parseInt(line.substring("PC".length()));
                } else if (line.trim().length() > 0) {
                    display.log("Unrecognized state data: " + line);
                    return false;
                }
            }
            for (int p = 0; p < players.length; p++) {
                // re-register the four-of-a-kind sets stored as groups of four cards
                for (int q = 0; (q < wonQuads[p]) && (q * 4 < wonPiles[p].getSize()); q++) {
                    wonPiles[p].addFourOfAKind(wonPiles[p].getCard(q * 4).getColumn());
                }
            }
            checkGameOver();
            layoutPiles();
            refreshUi(true);
            // Pre-deal states reshuffle from scratch, waiting and ended games go straight to
            // scoring, and turn states are checked for consistency.
            switch (state) {
                case SHUFFLING:
                case DEALING:
                case DEAL_COMPLETED:
                    state = null;
                    shuffleDeck();
                    break;
                case WAITING:
                case END_GAME:
                    for (PlayerHand pile : wonPiles) {
                        pile.setAllFlags(true, true);
                    }
                    finishGame();
                    return true;
                default:
                    if (state != nextState) {
                        advanceState();
                    }
                    // Every card must sit in a hand, a won pile, the draw pile or the play area,
                    // and a reported player count must match, or the text is rejected and logged
                    // with the counts.
                    int remaining = 0;
                    for (int i = 0; i < players.length; i++) {
                        remaining += hands[i].getSize() + wonPiles[i].getSize();
                    }
                    remaining += (drawPile.getSize() + playArea.getSize());
                    if ((deck.getCardCount() != remaining) || (reportedPlayers != players.length && reportedPlayers != -1)) {
                        text = "ERROR: corrupt game received\n";
                        if (players.length > 3) {
                            text += String.format(Locale.US, "%d deck = %d da + %d h1 + %d w1 + %d h2 + %d w2 + %d h3 + %d w3 + %d h4 + %d w4 + %d pa", deck.getCardCount(), drawPile.getSize(), hands[0].getSize(), wonPiles[0].getSize(), hands[1].getSize(), wonPiles[1].getSize(),hands[2].getSize(), wonPiles[2].getSize(),hands[3].getSize(), wonPiles[3].getSize(),playArea.getSize());
                        } else if (players.length > 2) {
                            text += String.format(Locale.US, "%d deck = %d da + %d h1 + %d w1 + %d h2 + %d w2 + %d h3 + %d w3 + %d pa", deck.getCardCount(), drawPile.getSize(), hands[0].getSize(), wonPiles[0].getSize(), hands[1].getSize(), wonPiles[1].getSize(),hands[2].getSize(), wonPiles[2].getSize(),playArea.getSize());
                        } else {
                            text += String.format(Locale.US, "%d deck = %d da + %d h1 + %d w1 + %d h2 + %d w2 + %d pa", deck.getCardCount(), drawPile.getSize(), hands[0].getSize(), wonPiles[0].getSize(), hands[1].getSize(), wonPiles[1].getSize(),playArea.getSize());
                        }
                        if ((reportedPlayers != -1) && (reportedPlayers != players.length)) {
                            text += " pc = " + String.valueOf(reportedPlayers) + ", but expected " + String.valueOf(players.length);
                        }
                        display.log(text);
                        return false;
                    } else {
                        // Walks the seats in order to flag each hand and won pile, then flags the
                        // local hand, play area and draw pile.
                        MeldPile prev = null;
                        PlayerHand pilePrev = null;
                        for (Settings p : players) {
                            prev = nextHand(prev);
                            prev.setAllFlags(true, false);
                            pilePrev = nextPile(pilePrev);
                            pilePrev.setAllFlags(true, true);
                        }
                        hands[localIndex].setAllFlags(true, true);
                        playArea.setAllFlags(true, true);
                        drawPile.setAllFlags(true, false);
                        // The same empty-hand skip and draw-card turn-up as advanceState(),
                        // applied on load.
                        if (isLocalHandTurn() && (hands[localIndex].getSize() == 0)) {
                            state = advanceTurn(state);
                        }
                        if (isLocalDrawTurn()) {
                            drawnCard = drawPile.takeTop(true);
                            if (drawnCard != null) {
                                animator().queueTeleport(drawnCard, drawnCard.getX(), drawnCard.getY(), true);
                            } else if (hands[localIndex].isEmpty()) {
                                nextState = advanceTurn(state);
                            }
                        }
                        return true;
                    }
            }
        }
        // Reached only after "accepted"; with a queue in place the next tick() runs
        // advanceState(), which starts the shuffle.
        animator();
        return true;
    }

    /**
     * Search order: the local hand, then the draw pile's card only once it is raised, then the won
     * piles in seat order; the first hit wins.
     */
    private Piece findCardAt(int x, int y) {
        Piece sourceCard = hands[localIndex].findCardAt(x, y);
        if (sourceCard == null) {
            sourceCard = drawPile.findCardAt(x, y);
            if ((sourceCard != null) && !sourceCard.isRaised()) { // don't highlight draw pile card unless it's been drawn
                sourceCard = null;
            }
        }
        for (PlayerHand won : wonPiles) {
            if (sourceCard == null) {
                sourceCard = won.findCardAt(x, y);
            }
        }
        return sourceCard;
    }

    private boolean isPickable(Piece sourceCard) {
        // Only the local hand during a local hand turn, or the draw pile during a local draw turn,
        // can be picked.
        if (isLocalHandTurn()) {
            return hands[localIndex].contains(sourceCard);
        } else {
            return isLocalDrawTurn() && (drawPile.contains(sourceCard));
        }
    }

    // handles a press at the given point
    @Override
    public void handlePress(int x, int y) {
        lastTouchTime = System.currentTimeMillis();
        MeldPile pile = null;
        // A press on a name square does nothing here; the release in handleRelease selects that
        // player.
        for (int p = 0; p < players.length; p++) {
            pile = nextHand(pile);
            Rect2 handRect = handBounds(p, pile);
            if (handRect.contains(x, y)) {
                return;
            }
        }
        Piece sourceCard = findCardAt(x, y);
        // Won piles open only with no animation pending; pressing a card in one spreads it and
        // ends the press.
        if (pendingAnimation == null) {
            if (wonPiles[localIndex].contains(sourceCard)) {
                layoutPile(wonPiles[localIndex]);
                return;
            }
            for (PlayerHand won : wonPiles) {
                if (won.contains(sourceCard)) {
                    layoutPile(won);
                    return;
                }
            }
        }
        // Picking marks the card, calls display.nextTurn() and records where the card started.
        if (isPickable(sourceCard)) {
            heldCard = sourceCard;
            heldCard.setMarked(true);
            display.nextTurn();
            originX = heldCard.getX();
            originY =  heldCard.getY();
            dragOffsetX = heldCard.getSpriteWidth() / 2;
            dragOffsetY = heldCard.getSpriteHeight() / 2;
            display.repaint();
        }
        // Only a change of hover card repaints, and only that card's bounds.
        if (hoverCard != sourceCard) {
            hoverCard = sourceCard;
            if (sourceCard != null) {
                display.markDirty(sourceCard.getBounds());
            }
        }
    }

    @Override
    public void setHoverCard(Piece visibleCard) {
        hoverCard = visibleCard;
    }

    /**
     * With a pile spread, draws only that pile and, at the top-left, its owner's name square, plus
     * the partner's (seat p + 2) below it; otherwise draws the whole table.
     */
    @Override
    public void drawTable(final Renderer renderer) {
        if (pileHighlighted) {
            int width = CardDeck.getDeck().getCard(0).getSpriteWidth();
            highlightedPile.dispatchEvent(renderer);
            for (int p = 0; p < players.length; p++) {
                if (highlightedPile == wonPiles[p]) {
                    Rect2 name = new Rect2(width / 4, width / 4, (width / 4) + width, (width / 4) + width);
                    renderer.drawGroup(players[p], name, false, 0);
                    display.renderFrame(renderer, players[p], name, true);
                    renderer.drawGroup(players[p], name, false, 1);
                    if (partnered) {
                        name.top += width + 10;
                        name.bottom += width + 10;
                        renderer.drawGroup(players[p+2], name, true, 0);
                        display.renderFrame(renderer, players[p+2], name, true);
                        renderer.drawGroup(players[p+2], name, true, 1);
                    }
                    break;
                }
            }
        } else {
            drawPile.dispatchEvent(renderer);
            MeldPile hand = null;
            PlayerHand pile = null;
            // Draw order is the draw pile, hands, won piles, play area and name squares, with the
            // hover and held cards last so they appear on top.
            do {
                hand = nextHand(hand);
                if (hand != null) {
                    hand.dispatchEvent(renderer);
                }
            } while (hand != null);
            do {
                pile = nextPile(pile);
                if (pile != null) {
                    pile.dispatchEvent(renderer);
                }
            } while (pile != null);
            playArea.dispatchEvent(renderer);
            if (heldCard != null) {
                highlightMatches(renderer);
            }
            for (int p = 0; p < players.length; p++) {
                // The do-while loop above left hand null, so nextHand() starts again at seat 0.
                hand = nextHand(hand);
                // Name squares sit 30 px left of handBounds() and are drawn as the current turn
                // when isTurnFor() holds for that seat.
                if (isLocalHandTurn() || isLocalDrawTurn() || canAutoPlay()) {
                    Rect2 name = handBounds(p, hand);
                    name.left -= 30;
                    name.right -= 30;
                    renderer.drawGroup(players[p], name, isTurnFor(p), 0);
                    display.renderFrame(renderer, players[p], name, isTurnFor(p));
                    renderer.drawGroup(players[p], name, isTurnFor(p), 1);
                }
            }
            if (hoverCard != null) {
                hoverCard.draw(renderer);
            }
            if ((heldCard != null) && (hoverCard != heldCard)) {
                heldCard.draw(renderer);
            }
        }
    }

    @Override
    public void setGame(Game game) {
        // Static fields, so every game and animation queue share this display.
        MinhatoGame.display = game;
        AnimationQueue.board = game;
    }

    @Override
    public void setSounds(Sequencer shuffle, Sequencer deal, Sequencer draw, Sequencer hand, Sequencer player, Sequencer opponent, Sequencer win, Sequencer loss) {
        shuffleSound = shuffle;
        dealSound = deal;
        drawSound = draw;
        handSound = hand;
        playerSound = player;
        opponentSound = opponent;
        winSound = win;
        loseSound = loss;
    }

    @Override
    public void setDeckOnRight(boolean onRight){
        // Layout reruns only on a change and once seats exist.
        if(deckOnRight != onRight){
            deckOnRight = onRight;
            if(players != null && players.length > 0){
                layoutPiles();
            }
        }
    }

    @Override
    public boolean restoreState(String priorState, String currentState) {
        // With a prior state, it is loaded and the current text applied as an animated diff;
        // otherwise the current text is loaded directly.
        if(priorState != null){
            loadState(priorState);
            nextState = applyServerState(currentState);
        }else
            loadState(currentState);
        // state is forced to WAITING whatever was loaded; the return is false once the game has
        // ended.
        state = GameState.WAITING;
        Log.i(getClass().getSimpleName(), String.format(Locale.US, "state = %s, nextState = %s", state.getDisplayName(), nextState.getDisplayName()));
        return nextState != GameState.END_GAME;
    }

    @Override
    public void recordResult() {
        // Scores the game, lets the winner lead the next deal unless it was a tie, and reports the
        // full table, scores and message to the local seat.
        int[] allScores = new int[players.length];
        String[] scoreStrings = new String[players.length];
        int winner = tallyScores(allScores, scoreStrings);
        if (winner != -1) {
            leadPlayer = winner;
        }
        players[localIndex].gameOver(serializeState(), allScores, scoreStrings, localIndex, winner, message);
    }

    // handles a release at the given point
    @Override
    public void handleRelease(int x, int y) {
        lastTouchTime = System.currentTimeMillis();
        // A release on a name square with no animation pending selects that seat, and handling
        // continues.
        if (pendingAnimation == null) {
            MeldPile hand = null;
            for (int p = 0; p < players.length; p++) {
                hand = nextHand(hand);
                Rect2 handRect = handBounds(p, hand);
                if (handRect.contains(x, y)) {
                    display.selectPlayer(players[p]);
                }
            }
        }
        if (pileHighlighted) {
            releaseHighlight();
            return;
        }
        if (heldCard == null) {
            return;
        }
        CardPile sourcePile;
        // The held card came from the draw pile on a draw turn, otherwise from the local hand.
        if (drawPile.contains(heldCard)) {
            sourcePile = drawPile;
        } else {
            sourcePile = hands[localIndex];
        }
        Piece targetCard = playArea.findCardAt(x, y);
        // With an empty play area, dropping on the draw pile or the area places the card there and
        // ends the move; a hand play also calls drawPile.takeTop(true).
        if (playArea.getSize() == 0) {
            if ((drawPile.findCardAt(x, y) != null) || (playArea.containsPoint(x, y))) {
                moveCard(playArea, sourcePile, heldCard);
                clearSelection();
                if (sourcePile == hands[localIndex]) {
                    drawPile.takeTop(true);
                }
                nextState = advanceTurn(state);
                return;
            }
        }
        // Dropped anywhere else off a play-area card, the card slides back to where it started.
        if (targetCard == null) {
            animator().queueMove(heldCard, originX, originY);
            clearSelection();
            return;
        }
        int column = heldCard.getColumn();
        heldCard.getX();
        heldCard.getY();
        // A match captures both cards into the local won pile, the team pile with partners, and
        // queues the draw pile's top card raised in place. If two more of the column remain they
        // are taken too. Example: with three 7s in the play area, a 7 dropped on one leaves two,
        // so all four are captured.
        if (targetCard.getColumn() == column) {
            Piece renewCard = drawPile.takeTop(false);
            if (renewCard != null) {
                animator().queueTeleport(renewCard, renewCard.getX(), renewCard.getY(), true);
            }
            moveCard(wonPiles[partnered ? localIndex % 2 : localIndex], sourcePile, heldCard);
            clearSelection();
            if (display.shouldPlaySound()) {
                animator().attachCallbackFirst(drawSound);
            }
            moveCard(wonPiles[partnered ? localIndex % 2 : localIndex], playArea, targetCard);
            if (playArea.countByValue(column) == 2) {
                gatherRank(wonPiles[partnered ? localIndex % 2 : localIndex], column);
            }
        } else if (playArea.countByValue(column) == 0) { // no matches
            if (sourcePile == hands[localIndex]) {
                drawPile.takeTop(true);
            }
            moveCard(playArea, sourcePile, heldCard);
            clearSelection();
        } else { // not a match although the play area holds a card of this rank
            display.showToast("Invalid move.  Please try again...");
            animator().queueMove(heldCard, originX, originY);
            clearSelection();
            return;
        }
        // Every completed drop moves on to the next turn state.
        nextState = advanceTurn(state);
    }

    @Override
    public void startNewGame() {
        // Empties every pile and clears scored so finishGame() runs again for the new game.
        deck.hideAll();
        for (MeldPile hand : hands) {
            hand.clear();
        }
        for (PlayerHand won : wonPiles) {
            won.clear();
        }
        playArea.clear();
        drawPile.clear();
        layoutPiles();
        scored = false;
        // A queue is created even when nothing was queued, so the next tick() takes the
        // animation path and then runs advanceState.
        animator();
        // SHUFFLING comes first; in the first game the local seat leads.
        nextState = GameState.SHUFFLING;
        if (leadPlayer == -1) {
            leadPlayer = localIndex;
        }
        if (display.shouldPlaySound() && (shuffleSound != null)) {
            shuffleSound.play();
        }
    }

    @Override
    public void layoutPiles() {
        if (deck == null) {
            return;
        }
        Rect2 screen = display.getBounds();
        int right = screen.getWidth();
        int bottom = screen.getHeight();
        // Nothing is laid out until the screen has a size.
        if ((right == 0) || (bottom == 0)) {
            return;
        }
        int width = deck.getCard(0).getSpriteWidth();
        int height = deck.getCard(0).getSpriteHeight();
        Rect2 draw;
        Rect2 playArea;
        // With the deck on the right the play area grows left from the draw pile by one card width
        // per two cards: 5 cards at width 60 gives (6 / 2) × 60 = 180 px.
        if (deckOnRight) {
            draw = new Rect2(right - (width + 14), (bottom - height) / 2, right - 2, (bottom + height) / 2);
            playArea = new Rect2(draw.left - 2 - ((((this.playArea.getSize() + 1) / 2) * width)), (bottom / 2) - height, draw.left - 2, (bottom / 2) + height);
        } else {
            draw = new Rect2(2, (bottom - height) / 2, right, (bottom + height) / 2);
            playArea = new Rect2(width + 16, (bottom / 2) - height, right, (bottom / 2) + height);
        }
        // An empty play area with the deck on the right has zero width, since (0 + 1) / 2 = 0, so
        // it is widened by one card to the left.
        if (playArea.getWidth() == 0) {
            playArea.left -= width;
        }
        Rect2 hand;
        Rect2 pile;
        // A landscape screen puts the local hand along the bottom with its won pile in the same
        // row, ending 1.5 card widths from the right; opponents share the top row in seat order,
        // in halves for three seats or thirds for four.
        boolean handAtBottom = right > bottom;
        if (handAtBottom) {
            hand = new Rect2(2, bottom - (height + 2), right, bottom - 2);
            pile = new Rect2(2, hand.top, right - (width + (width / 2)), hand.bottom);
            Rect2 oppoHand = new Rect2(2, 2, right, height + 2);
            Rect2 oppoPile = new Rect2(2, oppoHand.top, right - (width + (width / 2)), oppoHand.bottom);
            if (players.length == 2) {
                hands[localIndex == 0 ? 1 : 0].setRegion(oppoHand);
                wonPiles[localIndex == 0 ? 1 : 0].setRegion(oppoPile);
            } else if (players.length == 3) {
                int pos = 0;
                for (int h = 0; h < 3; h++) {
                    if (h != localIndex) {
                        hands[h].setRegion(new Rect2(2+(pos * (right / 2)), 2, (pos * (right / 2)) + (right / 2), height + 2));
                        wonPiles[h].setRegion(new Rect2(2+(pos * (right / 2)), 2, (pos * (right / 2)) + (right / 2) - (width + (width / 2)), height + 2));
                        pos++;
                    }
                }
            } else if (players.length == 4) {
                int pos = 0;
                for (int h = 0; h < 4; h++) {
                    if (h != localIndex) {
                        hands[h].setRegion(new Rect2(2+(pos * (right / 3)), 2, (pos * (right / 3)) + (right / 3), height + 2));
                        wonPiles[h].setRegion(new Rect2(2+(pos * (right / 3)), 2, (pos * (right / 3)) + (right / 3) - width, height + 2));
                        pos++;
                    }
                }
            }
        } else { // hand area near the bottom, opponents at the top
            // Portrait puts the local hand in a row above the local won pile, both at the bottom,
            // with opponents' regions at the top.
            hand = new Rect2(2, (bottom - 4) - (height * 2), right, (bottom - 4) - height);
            pile = new Rect2(2, hand.bottom + 2, right, bottom - 2);
            Rect2 oppoHand = new Rect2(2, height + 4, right, (height * 2) + 4);
            Rect2 oppoPile = new Rect2(2, 2, right, oppoHand.top - 2);
            if (players.length == 2) {
                hands[localIndex == 0 ? 1 : 0].setRegion(oppoHand);
                wonPiles[localIndex == 0 ? 1 : 0].setRegion(oppoPile);
            } else  if (players.length == 3) {
                int pos = 0;
                for (int h = 0; h < 3; h++) {
                    if (h != localIndex) {
                        hands[h].setRegion(new Rect2(2+(pos * (right / 2)), 2, (pos * (right / 2)) + (right / 2) + 2, height + 2));
                        wonPiles[h].setRegion(new Rect2(2+(pos * (right / 2)), 2 + (height / 4), (pos * (right / 2)) + (right / 2) + 2, height + 2 + (height / 4)));
                        pos++;
                    }
                }
            } else if (players.length == 4) {
                int pos = 0;
                for (int h = 0; h < 4; h++) {
                    if (h != localIndex) {
                        hands[h].setRegion(new Rect2(2+(pos * (right / 3)), 2, (pos * (right / 3)) + (right / 3) + 2, height + 2));
                        if (partnered) {
                            // With partners the opposing team's pile, 1 for an even local seat and
                            // 0 for an odd one, is placed on each pass, so the last opponent's
                            // slot is kept.
                            wonPiles[(localIndex % 2 == 1 ? 0 : 1)].setRegion(new Rect2(2 + (pos * (right / 3)), 2 + (height / 4), (pos * (right / 3)) + (right / 3) + 2, (height * 2) + 2 + (height / 4)));
                        } else
                            wonPiles[h].setRegion(new Rect2(2 + (pos * (right / 3)), 2 + (height / 4), (pos * (right / 3)) + (right / 3) + 2, (height * 2) + 2 + (height / 4)));
                        pos++;
                    }
                }
            }
        }
        hands[localIndex].setRegion(hand);
        // With partners the local team's pile takes the bottom won-pile region.
        wonPiles[partnered ? localIndex % 2 : localIndex].setRegion(pile);
        this.playArea.setRegion(playArea);
        drawPile.setRegion(draw);
    }

    @Override
    public void handleDrag(int x, int y) {
        lastTouchTime = System.currentTimeMillis();
        // Drags do nothing while a pile is spread.
        if (pileHighlighted) {
            return;
        }
        Piece sourceCard = findCardAt(x, y);
        // Without a held card a drag only moves the hover; with one, the card follows the finger
        // and both its old and new bounds are repainted.
        if (heldCard == null) {
            if (hoverCard == sourceCard) {
                return;
            }
            hoverCard = sourceCard;
            if (sourceCard == null) {
                return;
            }
            display.markDirty(sourceCard.getBounds());
        } else {
            display.markDirty(heldCard.getBounds());
            heldCard.setPosition(x - dragOffsetX, y - dragOffsetY);
            display.markDirty(heldCard.getBounds());
        }
    }

    @Override
    public String playComputerMove() {
        // This plays one computer move on a scratch copy and returns the state that results.
        // The current state is serialized first, so loadState(savedState) at the end can put every pile
        // back.
        String savedState = serializeState();

        GameState bufferState = this.state;
        GameState bufferNextState = this.nextState;

        // The draw pile's top card goes into a scratch pile; draw states choose only from it, and
        // their hand is the draw pile so the chosen card is removed from there.
        Piece drawCard = drawPile.takeTop(true);
        CardPile buffer = new MeldPile(null);
        pairedCard = null;
        chosenCard = null;
        // Silences the won-pile listeners while the piles change.
        snapshotting = true;
        if (drawCard != null) {
            buffer.addCard(drawCard);
            animator().queueTeleport(drawCard, drawCard.getX(), drawCard.getY(), true);
        }
        int player;
        CardPile hand = null;
        switch(this.state) {
            case HAND1:
                player = 0;
                if (!hands[player].isEmpty()) {
                    hand = hands[player];
                    chooseMove(hand);
                }
                break;
            case DRAW1:
                player = 0;
                chooseMove(buffer);
                hand = drawPile;
                break;
            case HAND2:
                player = 1;
                if (!hands[player].isEmpty()) {
                    hand = hands[player];
                    chooseMove(hand);
                }
                break;
            case DRAW2:
                player = 1;
                chooseMove(buffer);
                hand = drawPile;
                break;
            case HAND3:
                player = 2;
                if (!hands[player].isEmpty()) {
                    hand = hands[player];
                    chooseMove(hand);
                }
                break;
            case DRAW3:
                player = 2;
                chooseMove(buffer);
                hand = drawPile;
                break;
            case HAND4:
                player = 3;
                if (!hands[player].isEmpty()) {
                    hand = hands[player];
                    chooseMove(hand);
                }
                break;
            case DRAW4:
                player = 3;
                chooseMove(buffer);
                hand = drawPile;
                break;
            // Non-turn states return null.
            default:
                snapshotting = false;
                return null;
        }
        // A hand card was chosen rather than the drawn card.
        if ((chosenCard != null) && (chosenCard != drawCard)) {
            if (pairedCard != null) {
                // When the drawn card shares the chosen column and two of it remain in the play
                // area, the hand card, the drawn card and both play-area cards are captured and
                // the state moves one extra step; otherwise only the hand card and its pair are
                // captured.
                if ((drawCard != null) && (chosenCard.getColumn() == drawCard.getColumn())) {
                    if (playArea.countByValue(chosenCard.getColumn()) == 2) {
                        hands[player].removeCard(chosenCard);
                        wonPiles[partnered ? player % 2 : player].addCard(chosenCard);
                        drawPile.removeCard(drawCard);
                        wonPiles[partnered ? player % 2 : player].addCard(drawCard);
                        ArrayList<Piece> rest = new ArrayList<>();
                        for (Piece card : playArea.cards) {
                            if (card.getColumn() == chosenCard.getColumn()) {
                                rest.add(card);
                            }
                        }
                        for (Piece card : rest) {
                            playArea.removeCard(card);
                            wonPiles[partnered ? player % 2 : player].addCard(card);
                        }
                        this.state = advanceTurn(this.state);
                    } else {
                        hands[player].removeCard(chosenCard);
                        wonPiles[partnered ? player % 2 : player].addCard(chosenCard);
                        playArea.removeCard(pairedCard);
                        wonPiles[partnered ? player % 2 : player].addCard(pairedCard);
                    }
                } else {
                    // The drawn card differs: capture the hand card and its pair, plus the rest of
                    // the column when exactly two remain.
                    if (hand != null) {
                        hand.removeCard(chosenCard);
                    }
                    wonPiles[partnered ? player % 2 : player].addCard(chosenCard);
                    playArea.removeCard(pairedCard);
                    wonPiles[partnered ? player % 2 : player].addCard(pairedCard);
                    if (playArea.countByValue(chosenCard.getColumn()) == 2) {
                        ArrayList<Piece> rest = new ArrayList<>();
                        for (Piece card : playArea.cards) {
                            if (card.getColumn() == chosenCard.getColumn()) {
                                rest.add(card);
                            }
                        }
                        for (Piece card : rest) {
                            playArea.removeCard(card);
                            wonPiles[partnered ? player % 2 : player].addCard(card);
                        }
                    }
                }
            } else {
                // With no match the hand card joins the play area.
                hand.removeCard(chosenCard);
                playArea.addCard(chosenCard);
            }
        } else if (pairedCard != null) {
            // The drawn card was chosen and has a pair: capture both, plus the rest of the column
            // when exactly two remain.
            if (hand != null) {
                hand.removeCard(chosenCard);
            }
            wonPiles[partnered ? player % 2 : player].addCard(chosenCard);
            playArea.removeCard(pairedCard);
            wonPiles[partnered ? player % 2 : player].addCard(pairedCard);
            if (playArea.countByValue(chosenCard.getColumn()) == 2) {
                ArrayList<Piece> rest = new ArrayList<>();
                for (Piece card : playArea.cards) {
                    if (card.getColumn() == chosenCard.getColumn()) {
                        rest.add(card);
                    }
                }
                for (Piece card : rest) {
                    playArea.removeCard(card);
                    wonPiles[partnered ? player % 2 : player].addCard(card);
                }
            }
        } else if (chosenCard != null) {
            // The drawn card without a match joins the play area.
            if (hand != null) {
                hand.removeCard(chosenCard);
            }
            playArea.addCard(chosenCard);
        }
        // nextState is the turn after this.state, which the four-card capture may already have
        // advanced. Example: HAND1 becomes DRAW1 there, so nextState is HAND2.
        nextState = advanceTurn(this.state);

        String subsequentState = serializeState();
        // loadState() rebuilds every pile from the saved text and overwrites state and nextState,
        // so both are put back after it.
        loadState(savedState);
        this.state = bufferState;
        this.nextState = bufferNextState;

        snapshotting = false;
        return subsequentState;
    }

    @Override
    public String getSubtitle() {
        // Local turns are named first; otherwise the text follows the state.
        if (isLocalHandTurn()) {
            return "Your Move";
        } else if (isLocalDrawTurn()) {
            return "Your Draw";
        }
        switch (state) {
            case HAND1:
                return players[0].getLabel() + " Move";
            case HAND2:
                return players[1].getLabel() + " Move";
            case HAND3:
                return players[2].getLabel() + " Move";
            case HAND4:
                return players[3].getLabel() + " Move";
            case DRAW1:
                return players[0].getLabel() + " Draw";
            case DRAW2:
                return players[1].getLabel() + " Draw";
            case DRAW3:
                return players[2].getLabel() + " Draw";
            case DRAW4:
                return players[3].getLabel() + " Draw";
            case SHUFFLING:
            case DEALING:
            case DEAL_COMPLETED:
                return "Dealing";
            case WAITING:
            case END_GAME:
                return "Game over";
            default:
                return "Invalid";
        }
    }

    @Override
    public long getLastTouchTime() {
        return lastTouchTime;
    }

    @Override
    public boolean isDeckOnRight() {
        return deckOnRight;
    }

    @Override
    public boolean isPileSpread() {
        return pileHighlighted;
    }

    @Override
    public void showHint() {
        // Chooses from the local hand on a hand turn, or on a draw turn from a scratch pile
        // holding only the draw pile's top card and sharing its region, then queues an attack
        // animation from the pick toward its pair, or toward null when it has none. Outside local
        // turns nothing is chosen.
        lastTouchTime = System.currentTimeMillis();
        chosenCard = null;
        pairedCard = null;
        CardPile hand = null;
        if (isLocalHandTurn()) {
            hand = hands[localIndex];
            chooseMove(hand);
        } else if (isLocalDrawTurn()) {
            DrawPile drawBuffer = new DrawPile();
            drawBuffer.setRegion(drawPile.getRegion());
            Piece drawCard = drawPile.takeTop(false);
            drawBuffer.addCard(drawCard);
            hand = drawBuffer;
            chooseMove(hand);
        }
        if (chosenCard != null) {
            animator().queueAttack(chosenCard, pairedCard);
        }
    }

    @Override
    public void tick() {
        if (deck == null) {
            return;
        }
        // With no animation queued, only a pending state change goes on to advanceState();
        // otherwise a non-local turn asks for the next move.
        if (pendingAnimation == null) {
            if ((nextState != null) && (state != nextState)) {
                lastTouchTime = System.currentTimeMillis();
            } else {
                if (canAutoPlay()) {
                    triggerAutoDraw();
                    return;
                }
                return;
            }
        } else {
            // runNext() returning false means the queue is still playing; once it ends, the queue
            // and hover card are dropped and the state advances.
            if (!animator().runNext(this)) {
                return;
            }
            lastTouchTime = System.currentTimeMillis();
            pendingAnimation = null;
            hoverCard = null;
        }
        advanceState();
    }

    public String serializeState() {
        // Line order is GS, NS, PA, DR, PC, then for each seat its H and W lines and a Q line with
        // its four-of-a-kind count, such as "Q01" for one held by seat 0. loadState() reads all of
        // them; applyServerState() skips GS and Q.
        StringBuilder text = new StringBuilder();
        text.append(formatState("GS", state));
        text.append(formatState("NS", nextState));
        text.append(playArea.serialize("PA"));
        text.append(drawPile.serialize("DR"));
        text.append("PC" + players.length + "\n");
        for (int p = 0; p < players.length; p++) {
            String key = "H" + p;
            text.append(hands[p].serialize(key));
            key = "W" + p;
            text.append(wonPiles[p].serialize(key));
            key = "Q" + p;
            text.append(key + wonPiles[p].getFourOfAKindCount() + "\n");
        }
        return text.toString();
    }
}
