/*
 * Holds an activity outcome as an int code, FINISHED by default, plus an optional new workflow
 * number.
 */
package no.quanevan.bankid.hat.vos;

/**
 * Contains data concerning result of activity execution. 
 */
public class ActivityResult {
	public static final int FINISHED = -10;
	public static final int NOT_FINISHED = -20;
	private int result = -1;
	private int newWorkFlow = -1;

	public ActivityResult() {
		this.result = ActivityResult.FINISHED;
	}

	public ActivityResult(int result) {
		this.result = result;
	}

	public boolean isFinished() {
		return this.result == ActivityResult.FINISHED;
	}

	public void setNewWorkFlow(int newWorkFlow) {
		this.newWorkFlow = newWorkFlow;
	}

	public boolean isNewWorkFlow() {
		// -1 is the unset marker, so setNewWorkFlow(-1) clears it and -1 can never stand for a
		// real workflow.
		return this.newWorkFlow!=-1;
	}

	public int getNewWorkFlow() {
		return this.newWorkFlow;
	}
}
