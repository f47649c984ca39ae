package com.ralvivan.readcard.card.parse;

public enum ConnectState {
	FREE, CONNECTED
}
