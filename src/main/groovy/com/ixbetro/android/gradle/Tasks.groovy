package com.ixbetro.android.gradle

import org.apache.commons.lang.StringUtils
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.gradle.api.Project
import org.gradle.api.Task

/**
 * Task helpers
 */
class Tasks {

    /**
     * @param cmd command
     * @param args args for command
     * @return lines of the command's standard output
     */
    static List<String> execSystemCmd(String cmd, String... args) {
        List result = []
        Process proc = Runtime.getRuntime().exec(cmd + ' ' + StringUtils.join(args, ' '))
        // Drains the error stream, so a child that writes much to it does not block.
        Thread errorDrain = proc.consumeProcessErrorStream(new ByteArrayOutputStream())
        try {
            Scanner scanner = new Scanner(proc.inputStream)
            try {
                while (scanner.hasNextLine()) {
                    result << scanner.nextLine()
                }
            } finally {
                scanner.close()
            }
        } finally {
            // Lets the drain reach the end of the error stream before destroy closes it.
            errorDrain.join()
            proc.destroy()
        }
        return result
    }

    /**
     * Creates a task of the given type and removes it again from the project's task container.
     *
     * @param project project that creates the task
     * @param name task name
     * @param task task type
     * @return task
     */
    static <T extends Task> T onlyCreate(Project project, String name, Class<T> task) {
        def taskInstance = project.tasks.create(name, task)
        project.tasks.remove(taskInstance)
        return taskInstance
    }

    /**
     * @return create new {@link CloseableHttpClient} that checks certificates and host names
     */
    static CloseableHttpClient newHttpClient() {
        HttpClients.createDefault()
    }
}
