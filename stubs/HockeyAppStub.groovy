/*
 * Stand-in for the HockeyApp upload API, for runs and tests on a machine without it. It accepts
 * POST /api/2/apps/upload and /api/2/apps/APP_ID/app_versions/upload with header X-HockeyAppToken,
 * stores each upload under FOLDER/APP_ID/VERSION/ (file parts under their part name, text fields
 * in fields.json) and answers 201 with what it received.
 *
 *   ./run stubs/HockeyAppStub.groovy PORT TOKEN FOLDER
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import org.apache.commons.fileupload.FileItem
import org.apache.commons.fileupload.FileUpload
import org.apache.commons.fileupload.RequestContext
import org.apache.commons.fileupload.disk.DiskFileItemFactory

class HockeyAppStub {

    static void main(String[] args) {
        start(args[0] as int, args[1], new File(args[2]))
        println "HockeyApp stand-in on http://localhost:${args[0]}"
    }

    static HttpServer start(int port, String token, File folder) {
        def server = HttpServer.create(new InetSocketAddress(port), 0)
        server.createContext('/api/2/apps/') { HttpExchange exchange ->
            def path = exchange.requestURI.path
            def versions = path =~ '^/api/2/apps/([^/]+)/app_versions/upload$'
            if (exchange.requestMethod != 'POST' || !(path == '/api/2/apps/upload' || versions.matches())) {
                reply(exchange, 404, [errors: ['Not found']])
                return
            }
            if (exchange.requestHeaders.getFirst('X-HockeyAppToken') != token) {
                reply(exchange, 401, [errors: ['Invalid token']])
                return
            }
            def appId = versions.matches() ? versions.group(1) : 'new'
            def appDir = new File(folder, appId)
            def version = ((appDir.list()?.length ?: 0) + 1).toString()
            def dir = new File(appDir, version)
            Map<String, String> fields = [:]
            def items
            try {
                items = parse(exchange)
            } catch (Exception e) {
                e.printStackTrace()
                reply(exchange, 400, [errors: [e.toString()]])
                return
            }
            dir.mkdirs()
            items.each { FileItem item ->
                if (item.formField) {
                    fields[item.fieldName] = item.getString('UTF-8')
                } else {
                    item.write(new File(dir, item.fieldName))
                    fields[item.fieldName] = item.name
                }
            }
            new File(dir, 'fields.json').text = JsonOutput.prettyPrint(JsonOutput.toJson(fields))
            println "Upload ${dir}: ${fields.keySet()}"
            reply(exchange, 201, [public_identifier: appId, version: version, notes: fields.notes,
                                  notes_type: fields.notes_type, tags: fields.tags])
        }
        server.start()
        return server
    }

    static List<FileItem> parse(HttpExchange exchange) {
        def context = [
                getCharacterEncoding: { -> 'UTF-8' },
                getContentType      : { -> exchange.requestHeaders.getFirst('Content-Type') },
                getContentLength    : { -> (exchange.requestHeaders.getFirst('Content-Length') ?: '-1') as int },
                getInputStream      : { -> exchange.requestBody }
        ] as RequestContext
        return new FileUpload(new DiskFileItemFactory()).parseRequest(context)
    }

    static void reply(HttpExchange exchange, int status, Object body) {
        def bytes = JsonOutput.toJson(body).getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', 'application/json; charset=utf-8')
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }
}
