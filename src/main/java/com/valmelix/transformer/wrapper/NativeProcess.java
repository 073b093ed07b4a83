/*
 * Runs a child through JNIUtils.executeProcess and exposes it as a java.lang.Process.
 * startWithOptions flattens a ProcessBuilder's command, directory and environment into arrays,
 * then wraps the returned pid and three pipe descriptors. Exit status is known only once reapChild
 * has seen the child end; from then on running is false and exitCode is fixed. Every path to
 * reapChild is synchronized on the object, so two threads never wait on the same pid at once.
 */
package com.valmelix.transformer.wrapper;

import android.os.ParcelFileDescriptor;

import com.valmelix.locksmith.JNIUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public final class NativeProcess extends Process {
    private int pid;

    private boolean running;
    private int exitCode;

    private InputStream stdout;
    private OutputStream stdin;
    private InputStream stderr;

    /**
     * stdout and stderr become input streams and stdin an output stream; closing an AutoClose
     * stream also closes its ParcelFileDescriptor.
     */
    private NativeProcess(int pid, ParcelFileDescriptor stdout, ParcelFileDescriptor stdin, ParcelFileDescriptor stderr) {
        this.pid = pid;
        this.running = true;
        this.stdout = new ParcelFileDescriptor.AutoCloseInputStream(stdout);
        this.stdin = new ParcelFileDescriptor.AutoCloseOutputStream(stdin);
        this.stderr = new ParcelFileDescriptor.AutoCloseInputStream(stderr);
    }

    private synchronized boolean isRunning() {
        return reapChild(false);
    }

    /**
     * Returns true while the child is alive. In non-blocking mode waitpid returns 0 for a child
     * that has not exited, and any pid other than ours is an error. A normal exit stores the exit
     * status; a signal death stores the raw signal number, so SIGKILL yields 9; a stopped child is
     * also recorded as finished, with the stop signal.
     */
    private synchronized boolean reapChild(boolean block) {
        if (!running) return running;
        JNIUtils.MutableInt status = new JNIUtils.MutableInt(0);
        try {
            int retPid = JNIUtils.fpwaitpid(pid, status, block ? 0 : JNIUtils.WNOHANG);
            if (retPid == 0) {
                //Child has not exited yet
                return true;
            }
            if (retPid != pid) {
                throw new RuntimeException("waitpid returned PID " + retPid + ", expected " + pid);
            }
            running = false;
            if (JNIUtils.WIFEXITED(status.value)) {
                //Normal exit
                exitCode = JNIUtils.WEXITSTATUS(status.value);
            } else if (JNIUtils.WIFSIGNALED(status.value)) {
                //Signal exit
                exitCode = JNIUtils.WTERMSIG(status.value);
            } else if (JNIUtils.WIFSTOPPED(status.value)) {
                //Stop exit
                exitCode = JNIUtils.WSTOPSIG(status.value);
            } else {
                //Should never happen
                throw new RuntimeException("Process exited without exiting by itself?");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    @Override
    public InputStream getInputStream() {
        return stdout;
    }

    @Override
    public OutputStream getOutputStream() {
        return stdin;
    }

    @Override
    public InputStream getErrorStream() {
        return stderr;
    }

    @Override
    public synchronized void destroy() {
        if (!isRunning()) return; //Dead already
        try {
            JNIUtils.fpkill(pid, JNIUtils.SIGKILL);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        //Block until process exits
        reapChild(true);
    }

    @Override
    public synchronized int exitValue() {
        if (isRunning()) throw new IllegalThreadStateException("Process has not exited yet");
        return exitCode;
    }

    @Override
    public synchronized int waitFor() {
        if (reapChild(true)) throw new RuntimeException("waitpid returned prematurely");
        return exitCode;
    }

    public static Process start(ProcessBuilder builder) throws IOException {
        return startWithOptions(builder, null, null);
    }

    /**
     * A non-null executionDir replaces the builder's directory, changing the builder itself. A
     * non-null environmentOverride is used as-is, as "KEY=VALUE" strings, instead of the builder's
     * map; otherwise each map entry such as PATH -> /bin becomes "PATH=/bin".
     */
    public static Process startWithOptions(ProcessBuilder builder, String[] environmentOverride, FPFile executionDir) throws IOException {

        List<String> command = builder.command();
        if (executionDir != null) {
            builder.directory(executionDir.getFile());
        }
        File dir = builder.directory();
        String dirStr = dir != null ? dir.getAbsolutePath() : null;
        String[] argv = command.toArray(new String[command.size()]);
        Map<String, String> envMap = builder.environment();
        String[] envp = new String[environmentOverride != null ? environmentOverride.length : envMap.size()];
        if (environmentOverride != null) {
            int index = 0;
            for (String env : environmentOverride) {
                envp[index++] = env;
            }
        } else {
            int index = 0;
            for (Map.Entry<String, String> env : envMap.entrySet()) {
                envp[index++] = env.getKey() + "=" + env.getValue();
            }
        }

        // One-element arrays act as out-parameters that the native call fills with the pipe
        // descriptors.
        ParcelFileDescriptor[] stdin = new ParcelFileDescriptor[1];
        ParcelFileDescriptor[] stdout = new ParcelFileDescriptor[1];
        ParcelFileDescriptor[] stderr = new ParcelFileDescriptor[1];

        int forwarderPid = JNIUtils.executeProcess(argv, envp, dirStr, stdin, stdout, stderr, builder.redirectErrorStream());

        // A negative pid signals that the native launch failed.
        if (forwarderPid < 0) {
            throw new IOException("Failed to start process");
        }
        return new NativeProcess(forwarderPid, stdout[0], stdin[0], stderr[0]);
    }

    public static boolean isSupported() {
        return false;
    }
}
