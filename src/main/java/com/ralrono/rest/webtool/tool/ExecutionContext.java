/*
 * Holds the mutable status of one run and mirrors each change into a MetaDomain record of type
 * wrstools:CommandExecution, keyed by the run id. Most setters also raise a changed flag, which
 * resetChangedAfterAction clears after running a callback under the same lock. Progress is
 * reported per command and mapped onto that command's slice of the expanded command list. Stopping
 * is cooperative: stopCommand only sets a flag and the state, and commands must poll
 * shouldStopCommand.
 */
package com.ralrono.rest.webtool.tool;

import com.google.common.collect.Sets;
import com.ralrono.ksearch.core.MetaDomain;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Represents context where command was executed.
 */
public class ExecutionContext {

    public enum State {
        RUNNING, //command is executing
        INTERRUPTED, //command execution was terminated manually
        CANCELLED, //command execution was cancelled due to failed attempt to start when command is in progress
        SUCCESS, //command finished successfully
        FAILED //command finished with error
    }

    private String runId;
    private State state;
    private Date started;
    private Date completed;
    /**
     * Overall percentage across all commands, derived in setProgress.
     */
    private int progress = 0; //recalculated progress for all commands
    private String eta; //estimated time of arrival

    /**
     * Called in insertion order by fireCommandFinished.
     */
    private transient Deque<FinishListener> finishListeners = new ArrayDeque<>();
    /**
     * Volatile so a stop requested from another thread is seen by the command polling
     * shouldStopCommand.
     */
    private transient volatile boolean stopCommand = false;
    private transient Future<?> future;

    private Tool tool;

    private String currentCommand;
    private String[] originalCommands;
    private String[] commands;

    //if some command's property changed, we set this flag to true to signal action events queue about fact.
    private volatile boolean changed = false;

    //execution logs
    private Set<MetaDomain> logs = Sets.newConcurrentHashSet();

    /**
     * Gives each added log a sequence number starting at 1.
     */
    private AtomicLong logSequence = new AtomicLong(0);

    private MetaDomain commandExecution;

    /**
     * The record's uri and wrstools:runId are both the run id, and its progress starts at 0.
     */
    public ExecutionContext(String runId) {
        this.runId = runId;
        commandExecution = new MetaDomain();
        commandExecution.setType("wrstools:CommandExecution");
        commandExecution.setUri(runId);
        commandExecution.setProperty("wrstools:progress", progress);
        commandExecution.setProperty("wrstools:runId", runId);
    }

    public String getRunId() {
        return runId;
    }

    public MetaDomain getCommandExecution() {
        return commandExecution;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Holds the same lock as setChanged, so a setter on another thread that marks a change while r
     * runs waits until the flag is cleared and then sets it again, and that change is not lost.
     */
    public synchronized void resetChangedAfterAction(Runnable r) {
        r.run();
        setChanged(false);
    }

    public State getState() {
        return state;
    }

    /**
     * The record stores the enum name, for example "FAILED".
     */
    public void setState(State state) {
        this.state = state;
        commandExecution.setProperty("wrstools:status", state.name());
        setChanged(true);
    }

    public Date getStarted() {
        return started;
    }

    public void setStarted(Date started) {
        this.started = started;
        commandExecution.setProperty("wrstools:startDate", started);
        setState(State.RUNNING);
    }

    public Date getCompleted() {
        return completed;
    }

    /**
     * Sets the record's progress to 100, but the progress field keeps its last computed value.
     */
    public void setCompleted(Date completed) {
        this.completed = completed;
        commandExecution.setProperty("wrstools:endDate", completed);
        commandExecution.setProperty("wrstools:progress", 100);
        setChanged(true);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Maps a command's own 0-100 progress into its slice: with commands [a, b, c, d], current c at
     * 50 gives 25 * 2 + 50 * 25 / 100 = 62.5, stored as 62. A value outside 0-100 keeps the
     * previous total, but the record is still marked IN_PROGRESS with its end date cleared.
     */
    public void setProgress(int progress) {
        if (this.progress == -1) {
            this.progress = 0;
        }
        int currentIndex;
        double progressStep;
        if (commands == null) {
            currentIndex = 0;
            progressStep = 100d;
        } else {
            currentIndex = ArrayUtils.indexOf(commands, currentCommand);
            progressStep = 100d / commands.length;
        }
        if ((progress >= 0) && (progress <= 100)) {
            this.progress = (int) (progressStep * currentIndex + (progress * progressStep) / 100d);
        }
        commandExecution.setProperty("wrstools:progress", this.progress);
        commandExecution.setProperty("wrstools:status", "IN_PROGRESS");
        commandExecution.setProperty("wrstools:endDate", null);
        setChanged(true);
    }

    public String getEta() {
        return eta;
    }

    public void setEta(String eta) {
        this.eta = eta;
        commandExecution.setProperty("wrstools:eta", this.eta);
        setChanged(true);
    }

    public void addFinishListener(FinishListener finishListener){
        finishListeners.add(finishListener);
    }

    public void removeFinishListener(FinishListener finishListener){
        finishListeners.remove(finishListener);
    }

    public Future<?> getFuture() {
        return future;
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    /**
     * Listeners are notified in the order they were added.
     */
    protected void fireCommandFinished(){
        for (FinishListener fl : finishListeners) {
            fl.commandFinished();
        }
    }

    /**
     * The running thread is not interrupted; only the flag and state change.
     */
    public void stopCommand(){
        stopCommand = true;
        setState(State.INTERRUPTED);
    }

    public boolean shouldStopCommand(){
        return stopCommand;
    }

    public Tool getTool() {
        return tool;
    }

    /**
     * Copies the tool's id, name, namespace and version into the record.
     */
    public void setTool(Tool tool) {
        this.tool = tool;
        commandExecution.setProperty("wrstools:toolId", tool.getId());
        commandExecution.setProperty("wrstools:toolName", tool.getName());
        commandExecution.setProperty("wrstools:toolNamespace", tool.getOntologyNamespace());
        commandExecution.setProperty("wrstools:version", tool.getToolVersion());
        setChanged(true);
    }

    public String[] getCommands() {
        return commands;
    }

    /**
     * Updates neither the record nor the changed flag; setProgress uses this array to find the
     * current command's index.
     */
    public void setCommands(String[] commands) {
        this.commands = commands;
    }

    public String[] getOriginalCommands() {
        return originalCommands;
    }

    public void setOriginalCommands(String[] originalCommands) {
        this.originalCommands = originalCommands;
        commandExecution.setProperty("wrstools:commands", originalCommands);
        setChanged(true);
    }

    public String getCurrentCommand() {
        return currentCommand;
    }

    public void setCurrentCommand(String currentCommand) {
        this.currentCommand = currentCommand;
    }

    /**
     * The sequence is taken atomically, so logs added from several threads get distinct increasing
     * numbers.
     */
    public void addLog(MetaDomain log) {
        log.setProperty("wrslog:sequence", logSequence.incrementAndGet());
        logs.add(log);
    }

    public Set<MetaDomain> getLogs() {
        return logs;
    }

    private synchronized void setChanged(boolean changed) {
        this.changed = changed;
    }

    public interface FinishListener {
        void commandFinished();
    }
}
