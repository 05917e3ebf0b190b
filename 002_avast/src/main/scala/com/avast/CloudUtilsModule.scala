package com.avast

import com.avast.cloudutils.cache.GuardedMap
import com.avast.cloudutils.crypto._
import com.avast.cloudutils.httpclient.Poster
import com.avast.cloudutils.net.TcpMonitor
import com.avast.cloudutils.postgresql.PostgreSqlDataSource
import com.avast.cloudutils.ssl.SSLHandlerFactory
import com.avast.cloudutils.ssl.configuration.SSLHandlerConfigurationImpl
import com.avast.syringe._
import com.avast.syringe.config.perspective._
import java.security.PrivateKey
import javax.annotation.Generated

/** Builders for the cloud utility components managed by Syringe.
  */
@Generated(Array("Syringe"))
trait CloudUtilsModule extends SyringeModule with CloudUtilsModuleBase {

  object SSLHandlerFactoryBuilder {
    type instanceType = Provider[org.jboss.netty.handler.ssl.SslHandler]
    val instanceClass = classOf[SSLHandlerFactory]

  }

  class SSLHandlerFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[SSLHandlerFactoryBuilder.instanceType](
    instanceClass.asInstanceOf[Class[_ <: SSLHandlerFactoryBuilder.instanceType]]
  ) with JMXRegistry[SSLHandlerFactoryBuilder.instanceType] {
    def this() = this(SSLHandlerFactoryBuilder.instanceClass)
    def set(propertyName: String, value: ⇒Any) = inject(propertyName, value)
    def configuration(value: ⇒Builder[_]) = inject("configuration", value)

  }

  def newSSLHandlerFactory: SSLHandlerFactoryBuilder = new SSLHandlerFactoryBuilder().initialize

  lazy val sSLHandlerFactory: SSLHandlerFactoryBuilder = __sm__(newSSLHandlerFactory)

  object SSLHandlerConfigurationImplBuilder {
    type instanceType = SSLHandlerConfigurationImpl
    val instanceClass = classOf[SSLHandlerConfigurationImpl]

  }

  class SSLHandlerConfigurationImplBuilder(instanceClass: Class[_]) extends SyringeBuilder[SSLHandlerConfigurationImplBuilder.instanceType](
    instanceClass.asInstanceOf[Class[_ <: SSLHandlerConfigurationImplBuilder.instanceType]]
  ) with JMXRegistry[SSLHandlerConfigurationImplBuilder.instanceType] {
    def this() = this(SSLHandlerConfigurationImplBuilder.instanceClass)
    def set(propertyName: String, value: ⇒Any) = inject(propertyName, value)
    def inTestUsage(value: ⇒Boolean) = inject("inTestUsage", value)
    def keyStoreProvider(value: ⇒String) = inject("keyStoreProvider", value)
    def trustManagerAlgorithm(value: ⇒String) = inject("trustManagerAlgorithm", value)
    def keyManagerAlgorithm(value: ⇒String) = inject("keyManagerAlgorithm", value)
    def trustedCertificatePath(value: ⇒String) = inject("trustedCertificatePath", value)
    def keystorePath(value: ⇒String) = inject("keystorePath", value)
    def keystorePassword(value: ⇒String) = inject("keystorePassword", value)
    def protocol(value: ⇒String) = inject("protocol", value)
    def enableRenegotiation(value: ⇒Boolean) = inject("enableRenegotiation", value)
    def isServerMode(value: ⇒Boolean) = inject("isServerMode", value)
    def addToCiphers(value: ⇒String) = inject("ciphers", value)
    def keystoreType(value: ⇒String) = inject("keystoreType", value)

  }

  def newSSLHandlerConfigurationImpl: SSLHandlerConfigurationImplBuilder = new SSLHandlerConfigurationImplBuilder().initialize

  lazy val sSLHandlerConfigurationImpl: SSLHandlerConfigurationImplBuilder = __sm__(newSSLHandlerConfigurationImpl)

  object PostgreSqlDataSourceBuilder {
    type instanceType = Provider[javax.sql.DataSource]
    val instanceClass = classOf[PostgreSqlDataSource]

  }

  class PostgreSqlDataSourceBuilder(instanceClass: Class[_]) extends SyringeBuilder[PostgreSqlDataSourceBuilder.instanceType](
    instanceClass.asInstanceOf[Class[_ <: PostgreSqlDataSourceBuilder.instanceType]]
  ) with JMXRegistry[PostgreSqlDataSourceBuilder.instanceType] {
    def this() = this(PostgreSqlDataSourceBuilder.instanceClass)
    def set(propertyName: String, value: ⇒Any) = inject(propertyName, value)
    def serverName(value: ⇒String) = inject("serverName", value)
    def databaseName(value: ⇒String) = inject("databaseName", value)
    def portNumber(value: ⇒Int) = inject("portNumber", value)
    def user(value: ⇒String) = inject("user", value)
    def password(value: ⇒String) = inject("password", value)
    def ssl(value: ⇒Boolean) = inject("ssl", value)
    def sslfactory(value: ⇒String) = inject("sslfactory", value)

  }

  def newPostgreSqlDataSource: PostgreSqlDataSourceBuilder = new PostgreSqlDataSourceBuilder().initialize

  lazy val postgreSqlDataSource: PostgreSqlDataSourceBuilder = __sm__(newPostgreSqlDataSource)

  object TcpMonitorBuilder {
    type instanceType = TcpMonitor
    val instanceClass = classOf[TcpMonitor]

  }

  class TcpMonitorBuilder(instanceClass: Class[_]) extends SyringeBuilder[TcpMonitorBuilder.instanceType](
    instanceClass.asInstanceOf[Class[_ <: TcpMonitorBuilder.instanceType]]
  ) with JMXRegistry[TcpMonitorBuilder.instanceType] {
    def this() = this(TcpMonitorBuilder.instanceClass)
    def set(propertyName: String, value: ⇒Any) = inject(propertyName, value)
    def delay(value: ⇒Long) = inject("delay", value)
    def synToListenIgnoredCommand(value: ⇒String) = inject("synToListenIgnoredCommand", value)
    def synCookiesReceivedCommand(value: ⇒String) = inject("synCookiesReceivedCommand", value)

  }

  def newTcpMonitor: TcpMonitorBuilder = new TcpMonitorBuilder().initialize

  lazy val tcpMonitor: TcpMonitorBuilder = __sm__(newTcpMonitor)

  object PosterBuilder {
    type instanceType = Poster
    val instanceClass = classOf[Poster]

  }

  class PosterBuilder(instanceClass: Class[_]) extends SyringeBuilder[PosterBuilder.instanceType](
    instanceClass.asInstanceOf[Class[_ <: PosterBuilder.instanceType]]
  ) with JMXRegistry[PosterBuilder.instanceType] {
    def this() = this(PosterBuilder.instanceClass)
    def set(propertyName: String, value: ⇒Any) = inject(propertyName, value)
    def targetURL(value: ⇒String) = inject("targetURL", value)
    def contentType(value: ⇒String) = inject("contentType", value)

  }

  def newPoster: PosterBuilder = new PosterBuilder().initialize

  lazy val poster: PosterBuilder = __sm__(newPoster)

  object RemotePrivateKeyFactoryBuilder {
    type instanceType = Provider[PrivateKey]
    val instanceClass = classOf[RemotePrivateKeyFactory]

  }

  class RemotePrivateKeyFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[RemotePrivateKeyFactoryBuilder.instanceType](
    instanceClass.asInstanceOf[Class[_ <: RemotePrivateKeyFactoryBuilder.instanceType]]
  ) with JMXRegistry[RemotePrivateKeyFactoryBuilder.instanceType] {
    def this() = this(RemotePrivateKeyFactoryBuilder.instanceClass)
    def set(propertyName: String, value: ⇒Any) = inject(propertyName, value)
    def port(value: ⇒Int) = inject("port", value)
    def host(value: ⇒String) = inject("host", value)
    def site(value: ⇒String) = inject("site", value)
    def waitBeforeRetryMillis(value: ⇒Long) = inject("waitBeforeRetryMillis", value)
    def putToHeaders(key: ⇒String, value: ⇒String) = inject("headers", key, value)
    def sslHandler(value: ⇒Builder[_]) = inject("sslHandler", value)
    def inTestUsage(value: ⇒Boolean) = inject("inTestUsage", value)
    def pathToCertForValidation(value: ⇒String) = inject("pathToCertForValidation", value)

  }

  def newRemotePrivateKeyFactory: RemotePrivateKeyFactoryBuilder = new RemotePrivateKeyFactoryBuilder().initialize

  lazy val remotePrivateKeyFactory: RemotePrivateKeyFactoryBuilder = __sm__(newRemotePrivateKeyFactory)

  object PEMFilePrivateKeyFactoryBuilder {
    type instanceType = Provider[PrivateKey]
    val instanceClass = classOf[PEMFilePrivateKeyFactory]

  }

  class PEMFilePrivateKeyFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[PEMFilePrivateKeyFactoryBuilder.instanceType](
    instanceClass.asInstanceOf[Class[_ <: PEMFilePrivateKeyFactoryBuilder.instanceType]]
  ) with JMXRegistry[PEMFilePrivateKeyFactoryBuilder.instanceType] {
    def this() = this(PEMFilePrivateKeyFactoryBuilder.instanceClass)
    def set(propertyName: String, value: ⇒Any) = inject(propertyName, value)
    def pemPrivateKeyFile(value: ⇒String) = inject("pemPrivateKeyFile", value)

  }

  def newPEMFilePrivateKeyFactory: PEMFilePrivateKeyFactoryBuilder = new PEMFilePrivateKeyFactoryBuilder().initialize

  lazy val pEMFilePrivateKeyFactory: PEMFilePrivateKeyFactoryBuilder = __sm__(newPEMFilePrivateKeyFactory)

  object GuardedMapBuilder {
    type instanceType = GuardedMap[_, _]
    val instanceClass = classOf[GuardedMap[_, _]]

  }

  class GuardedMapBuilder(instanceClass: Class[_]) extends SyringeBuilder[GuardedMapBuilder.instanceType](
    instanceClass.asInstanceOf[Class[_ <: GuardedMapBuilder.instanceType]]
  ) with JMXRegistry[GuardedMapBuilder.instanceType] {
    def this() = this(GuardedMapBuilder.instanceClass)
    def set(propertyName: String, value: ⇒Any) = inject(propertyName, value)
    def initialCapacity(value: ⇒Int) = inject("initialCapacity", value)
    def name(value: ⇒String) = inject("name", value)

  }

  def newGuardedMap: GuardedMapBuilder = new GuardedMapBuilder().initialize

  lazy val guardedMap: GuardedMapBuilder = __sm__(newGuardedMap)

}
