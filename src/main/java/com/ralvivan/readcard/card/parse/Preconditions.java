package com.ralvivan.readcard.card.parse;

public final class Preconditions {

	public static void checkArgument(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}
}
