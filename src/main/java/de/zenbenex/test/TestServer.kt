/*
 * Serves files from a downloads directory under the working directory over HTTP on port 8080 with
 * Vert.x. main loads logging settings from the classpath, then calls start directly with a new
 * Future instead of deploying the verticle. start builds a router that applies CORS and body
 * handling to every route and mounts a sub-router under /files, whose regex route passes the rest
 * of the path to getFile. getFile resolves that name against the directory, then either sends the
 * file or answers 404.
 */
package de.zenbenex.test

import de.zenbenex.anime.info.Version
import io.vertx.core.Future
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.ext.web.Router
import io.vertx.reactivex.ext.web.RoutingContext
import io.vertx.reactivex.ext.web.handler.BodyHandler
import io.vertx.reactivex.ext.web.handler.CorsHandler
import java.nio.file.Paths
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.Logger

class TestServer : AbstractVerticle() {

    companion object {
        private val LOG = Logger.getLogger(TestServer::class.java.name)
        /**
         * Relative path, so it resolves against the process working directory when getFile calls
         * toAbsolutePath.
         */
        val FILEPATH = Paths.get("downloads")
    }

    override fun start(startFuture: Future<Void>) {
        val vertx = Vertx.vertx()

        val router = Router.router(vertx)

        router.exceptionHandler { LOG.log(Level.SEVERE, "not handled throwable", it) }

        val server = vertx.createHttpServer()

        // Routes added after listen still take effect, because the router is consulted on each
        // request rather than at listen time.
        server.requestHandler { router.accept(it) }
                .listen(8080
                ) { if (it.succeeded()) {
                    startFuture.complete()
                } else {
                    startFuture.fail(it.cause())
                } }

        router.exceptionHandler { LOG.log(Level.SEVERE, "some error happened", it) }

        router.route().handler { CorsHandler.create("http://localhost:4000|http://127.0.0.1:4000|https://web.example")
                .allowedHeader("Access-Control-Allow-Headers, Origin,Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers, Authorization, Cookie")
                .allowCredentials(true)
                .handle(it) }
        router.route().handler { BodyHandler.create().handle(it) }


        val filesApiRouter = Router.router(vertx)
        // the named group "file" becomes the request parameter read in getFile
        filesApiRouter.routeWithRegex("\\/(?<file>.+)").handler { getFile(it) }

        router.mountSubRouter("/files", filesApiRouter)

    }

    private fun getFile(context: RoutingContext) {
        val file = context.request().getParam("file")
        val base = FILEPATH.toAbsolutePath().normalize()
        val path = base.resolve(file).normalize()
        LOG.info("requested File: $path")

        // Normalizing removes dot segments, so a name like ../secret ends up outside base and is
        // refused. An empty name or . normalizes to base itself and is refused too, so only paths
        // strictly inside the directory are served.
        if (!path.startsWith(base) || path == base) {
            context.response().setStatusCode(404).end()
            return
        }

        context.response().sendFile(path.toString())
    }

}

fun main(args: Array<String>) {
    LogManager.getLogManager().readConfiguration(TestServer::class.java.getResourceAsStream("/logging.properties"))
    val log = Logger.getGlobal()
    val future = Future.future<Void>()
    val server = TestServer()
    server.start(future)
    log.info("server started - version ${Version.BUILD_VERSION} built ${Version.BUILD_DATE}")
    log.fine("Fine logging is enabled")

    future.result()
}
