package com.melvarex.games.minhato;

/** The states of a game. */
public enum GameState {
	DRAW1 ("D1"),
	DRAW2 ("D2"),
	DRAW3 ("D3"),
	DRAW4 ("D4"),
	HAND1 ("H1"),
	HAND2 ("H2"),
	HAND3 ("H3"),
	HAND4 ("H4"),
	DEAL_COMPLETED ("DC"),
	DEALING ("DE"),
	END_GAME ("EG"),
	SHUFFLING ("SH"),
	WAITING ("WA");

	private String code;

	GameState(String code) {
		this.code = code;
	}
	
	/**
	 * Converts a {@code String} to a {@code GameState}.
	 * 
	 * @param text  the {@code String} to convert
	 * @return the {@code GameState} associated with {@code text}
	 * @throws IllegalArgumentException if {@code text} does not represent a
	 *         valid {@code GameState}
	 */
	public static GameState fromText(String text) {
		// A null text matches no code and falls through to the same exception as an unknown code.
		// Matching ignores case, so "d1" returns DRAW1.
		if (text != null) {
			for (GameState state : GameState.values()) {
				if (text.equalsIgnoreCase(state.code)) {
					return state;
				}
			}
		}

		throw new IllegalArgumentException("No GameState with text "
				+ text + " found");
	}
	
	public String getCode() {
		return code;
	}

	/**
	 * Returns a friendly name for the GameState.
	 * 
	 * @return the friendly name for this GameState
	 */
	public String getDisplayName() {
		// Draw and hand states show their two-letter code unchanged, and the other states get a
		// spelled-out name. Every current code has a branch, so no constant reaches the "??"
		// result.
		if (code.equalsIgnoreCase("D1")) {
			return "D1";
		} else if (code.equalsIgnoreCase("H1")) {
			return "H1";
		} else if (code.equalsIgnoreCase("D2")) {
			return "D2";
		} else if (code.equalsIgnoreCase("H2")) {
			return "H2";
		} else if (code.equalsIgnoreCase("D3")) {
			return "D3";
		} else if (code.equalsIgnoreCase("H3")) {
			return "H3";
		} else if (code.equalsIgnoreCase("D4")) {
			return "D4";
		} else if (code.equalsIgnoreCase("H4")) {
			return "H4";
		} else if (code.equalsIgnoreCase("DC")) {
			return "Deal Completed";
		} else if (code.equalsIgnoreCase("DE")) {
			return "Dealing";
		} else if (code.equalsIgnoreCase("EG")) {
			return "Game Over";
		} else if (code.equalsIgnoreCase("SH")) {
			return "Shuffling";
		} else if (code.equalsIgnoreCase("WA")) {
			return "Waiting";
		} else {
			return "??";
		}
	}
}
