/*
 * Stand-in for a Redmine server, for runs and tests on a machine without one. It answers
 * GET /issues.json for the parameters ReleaseNotesTask sends (key, project_id, tracker_id,
 * status_id, updated_on=>=yyyy-MM-dd, limit) from a JSON file of issues.
 *
 *   ./run stubs/RedmineStub.groovy PORT API_KEY ISSUES_JSON
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class RedmineStub {

    static void main(String[] args) {
        start(args[0] as int, args[1], new File(args[2]))
        println "Redmine stand-in on http://localhost:${args[0]}"
    }

    static HttpServer start(int port, String apiKey, File issuesFile) {
        def server = HttpServer.create(new InetSocketAddress(port), 0)
        server.createContext('/issues.json') { HttpExchange exchange ->
            def query = parseQuery(exchange.requestURI.rawQuery)
            if (query.key != apiKey) {
                reply(exchange, 401, [errors: ['Unauthorized']])
                return
            }
            def issues = new JsonSlurper().parse(issuesFile).issues.findAll { issue ->
                matches(query.project_id, issue.project.id) &&
                        matches(query.tracker_id, issue.tracker.id) &&
                        matches(query.status_id, issue.status.id) &&
                        (!query.updated_on?.startsWith('>=') ||
                                issue.updated_on.substring(0, 10) >= query.updated_on.substring(2))
            }
            def limit = (query.limit ?: '25') as int
            reply(exchange, 200, [issues: issues.take(limit), total_count: issues.size(), offset: 0, limit: limit])
        }
        server.start()
        return server
    }

    /** A filter absent or '*' matches all; else one of its '|'-separated ids. */
    static boolean matches(String filter, def id) {
        return !filter || filter == '*' || filter.split('\\|').contains("$id".toString())
    }

    static Map<String, String> parseQuery(String rawQuery) {
        return (rawQuery ?: '').split('&').findAll { it }.collectEntries {
            def pair = it.split('=', 2)
            [(URLDecoder.decode(pair[0], 'UTF-8')): pair.length > 1 ? URLDecoder.decode(pair[1], 'UTF-8') : '']
        }
    }

    static void reply(HttpExchange exchange, int status, Object body) {
        def bytes = JsonOutput.toJson(body).getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', 'application/json; charset=utf-8')
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }
}
