/*
 * Base for pipeline handlers that forms a doubly linked chain: setNext also sets the back link on
 * the handler it receives. Errors are forwarded to the owning pipeline.
 */
package com.garralin.vtile.commons.pipeline;

public abstract class AbstractHandler implements Handler {
	protected Handler next;
	protected Handler previous;
	protected Pipeline executePipeline;

	void setExecutePipeline(Pipeline pipeline) {
		this.executePipeline = pipeline;
	}

	@Override
	public void setNext(Handler handler) {
		this.next = handler;
		handler.setPrevious(this);
	}

	@Override
	public void setPrevious(Handler handler) {
		this.previous = handler;
	}

	@Override
	public Handler next() {
		return this.next;
	}

	@Override
	public void exceptionOccurr(RuntimeException e) {
		// Requires setExecutePipeline to have been called first, because executePipeline starts as
		// null.
		this.executePipeline.exceptionOccurr(e);
	}

}
