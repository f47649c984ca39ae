package com.ralvivan.readcard.card.parse;

import java.io.ByteArrayOutputStream;

/**
 * Gathers received pieces into one array.
 */
public final class FileAssembler {

	public static Builder builder() {
		return new Builder();
	}

	public static Builder newBuilder() {
		return builder();
	}

	public static final class Builder {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		public Builder append(byte[] piece) {
			out.write(piece, 0, piece.length);
			return this;
		}

		public byte[] build() {
			return out.toByteArray();
		}
	}
}
