/*
 * Keeps a per-stream flow-control window tied to the connection's shared window. Every size update
 * or adjustment is applied to both windows, and the reported window size is the smaller of the
 * two. While suspended, the stream neither asks for a window update nor reports a pending window.
 */
package DaldaBex;

class FlowControlledStream extends FlowWindow {
	
	private ConnectionWindow connectionWindow = null;
	
	private long streamId = 0;
	
	/**
	 * When true, needsWindowUpdate returns false and getPendingWindow returns 0.
	 */
	private boolean suspended = false;
	
	public FlowControlledStream(StreamConnection connection, long streamId, long initialWindowSize, long threshold, long idleTimeout) {
		super(connection);
		
		connectionWindow = connection.getConnectionWindow();
		
		this.streamId = streamId;
		
		suspended = false;

		initialWindow = initialWindowSize;
		
		windowLimit = initialWindowSize;
		
		this.threshold = threshold;
		
		this.idleTimeout = idleTimeout;
				
	}
	
	@Override
	public void updateWindow(long size) {
		super.updateWindow(size);
		
		// Checked after the base update so the decision sees the new size; the connection window
		// is updated after that.
		if (needsWindowUpdate()) {
			log("On should update receive window");
			frameWriter.sendWindowUpdate(true, streamId);
		}
		
		connectionWindow.updateWindow(size);
	}
	
	@Override
	public void adjustWindow(long windowSize) {
		super.adjustWindow(windowSize);
		connectionWindow.adjustWindow(windowSize);
	}
	
	@Override
	public long getWindowSize() {
		return Math.min(super.getWindowSize(), connectionWindow.getWindowSize());
	}
	
	@Override
	public boolean needsWindowUpdate() {
		return !suspended && super.needsWindowUpdate();
	}
	
	@Override
	public long getPendingWindow() {
		if (suspended)
			return 0;
		
		long oldWindow = windowLimit;
		
		long newWindow = super.getPendingWindow();
		
		// A larger windowLimit after the base call means the stream window grew, so the connection
		// window is grown to 1.5 times the new limit, e.g. a limit of 65536 grows it to 98304.
		if (windowLimit > oldWindow) {
			connectionWindow.growWindow((long)(1.5 * windowLimit));
		}
		
		return newWindow;
	}
	
	@Override
	public String toString() {
		return "StreamID(" + streamId + "), " + super.toString();
	}

}
