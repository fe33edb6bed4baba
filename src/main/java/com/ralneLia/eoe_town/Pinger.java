/*
 * Polls the server from its own thread, which the constructor starts: each loop sleeps, builds a
 * URL from game.serverUrl and the script for its ping type, and calls join on the request before
 * sleeping again. stop clears a volatile flag that the loop checks after every sleep.
 */
package com.ralneLia.eoe_town;

final class Pinger implements Runnable {

	private final GameState game;
	private final int type;

	private volatile boolean running;

	private final String scriptName;
	private final String extraParams;

	public Pinger(GameState game, int type) {
		this.game = game;
		this.type = type;
		this.running = false;

		switch(this.type) {
		case 2: // battle ping
			scriptName = "battleping.pl";
			extraParams = "";
			break;
		default:
			scriptName = "ping.pl";
			extraParams = "\u00a6onlinestatus=";
			break;
		}

		if(!this.running) {
			this.running = true;
			new Thread(this).start();
		}
	}

	public final void run() {
		while(this.running) {
			try {
				// pingState 41 takes precedence over the type and gives 5 s; otherwise type 2
				// waits 3 s and the rest wait 10 s.
				int time = 10000;
				if(this.game.pingState == 41)
					time = 5000;
				else if(this.type == 2)
					time = 3000;

				Thread.sleep(time);

				if(this.running) {
					final StringBuffer url = new StringBuffer(this.game.serverUrl);
					url.append(scriptName);
					ServerRequest t = new ServerRequest(this.game, this.type == 2 ? 1 : 0, url.toString(), this.type == 1 ? this.extraParams + this.game.getSessionParams() : this.extraParams);
					t.join();
				} else
					break;
			} catch (Exception e) {
				this.game.reportError("ping", e, false);
			}
		}
	}

	public final void stop() {
		this.running = false;
	}
}
