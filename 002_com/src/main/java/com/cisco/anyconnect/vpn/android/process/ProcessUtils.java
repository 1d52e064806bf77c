/*
 * Starts the command under sh -c, reads its standard output line by line into the caller's
 * builder, then waits for it to exit. The process is destroyed on every path out. A failure to
 * start, a read error and an interrupt each come back as ProcessLaunchException with the command
 * in the message.
 */
package com.cisco.anyconnect.vpn.android.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a shell command and collects its output.
 */
public final class ProcessUtils
{
    public static class ProcessLaunchException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public ProcessLaunchException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    private ProcessUtils()
    {
    }

    /**
     * Runs cmd with "sh -c", appends its output (and its error output when mergeStderr) to output
     * and returns its exit status.
     */
    public static int runCmd(String cmd, StringBuilder output, boolean mergeStderr) throws ProcessLaunchException
    {
        Process process;
        try
        {
            process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(mergeStderr).start();
        }
        catch (IOException e)
        {
            throw new ProcessLaunchException("could not start: " + cmd, e);
        }
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Each line gets a newline appended even when the output did not end with one, so an
            // output of "a" with no newline adds "a\n".
            for (String line; (line = reader.readLine()) != null; )
            {
                output.append(line).append('\n');
            }
            return process.waitFor();
        }
        catch (IOException e)
        {
            throw new ProcessLaunchException("could not read the output of: " + cmd, e);
        }
        catch (InterruptedException e)
        {
            // Catching InterruptedException cleared the interrupt flag; setting it again lets the
            // caller still see the interrupt.
            Thread.currentThread().interrupt();
            throw new ProcessLaunchException("interrupted: " + cmd, e);
        }
        finally
        {
            process.destroy();
        }
    }
}
