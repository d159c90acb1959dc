public final class CommandHandler implements ResultListener {
	PlaylistManager item;
	int originX,originY,savedScroll,stepCount,lastIndex,lastOffset,pending,depth;

	public CommandHandler(PlaylistManager item) {
		this.item = item;
		this.originX = AppConfig.screenWidth;
		this.originY = AppConfig.screenHeight;
	}

	/**
	 * Every command first clears the navigation state. "into" dispatches the action before the
	 * command, both for the sender's index.
	 */
	public final void onResult(String command, MenuItem sender) {
		this.resetState();
		if (command.equals("backto root")) {
			;
		} else if (command.equals("toggle mark")) {
			ImageTextButton.toggleGroup(sender);
		} else if (command.equals("into")) {
			int idx = sender.index;
			ImageTextButton.dispatchAction(sender.index, this.item);
			ImageTextButton.dispatchCommand(idx, this.item);
		}

	}

	void resetState() {
		this.depth = 0;
		this.lastOffset = 0;
		this.lastIndex = 0;
		this.stepCount = 0;
		this.savedScroll = 0;
	}
}
