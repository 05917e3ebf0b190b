/*
 * Declares one configuration builder per component class for wiring Cassandra clients, connection
 * pools, monitors and DAOs into a Syringe module. Each component follows the same three-part
 * pattern: a companion object fixes the built type and the class to instantiate. A builder class
 * turns typed setter calls into named property injections. A factory method plus a lazy val expose
 * a fresh builder and a module-wide value. Setters return this.type, so calls chain in any order
 * before the builder is handed on, for example as the value of another builder's Builder-typed
 * setter.
 */
package com.avast

import java.lang.String

/**
 * Mixing this trait into a module adds all builders below; the lazy vals are evaluated per module
 * instance, only when first accessed.
 */
trait CassandraUtilsModule extends com.avast.syringe.config.perspective.SyringeModule {
  /**
   * The companion pairs a static type for the builder's type parameter with the runtime Class the
   * builder is constructed with; the two are declared independently, so each must be kept in step
   * by hand.
   */
  object ExampleDaoBuilder {
    type instanceType = com.avast.cloudutils.cassandraClient.ExampleDao
    val instanceClass = classOf[com.avast.cloudutils.cassandraClient.ExampleDao]
  }
  /**
   * The primary constructor accepts any Class, so a caller can build a different class than the
   * companion's default, while the builder stays typed as ExampleDaoBuilder.instanceType.
   */
  class ExampleDaoBuilder(instanceClass: Class[_]) extends SyringeBuilder[ExampleDaoBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[ExampleDaoBuilder.instanceType] {
    /**
     * The no-argument constructor is what newExampleDao uses, so the default path always builds
     * the companion's instanceClass.
     */
    def this() = {this(ExampleDaoBuilder.instanceClass) }
    /**
     * Generic escape hatch for properties without a dedicated setter; the value is by-name, so the
     * expression is handed to inject unevaluated and runs only when inject forces it.
     */
    def set(propertyName: java.lang.String, value: => Any): this.type = inject(propertyName, value)
    /**
     * Takes another builder rather than a built pool and injects it typed as Any; the string
     * literal is the only link to the property, so renaming this method leaves the injected name
     * unchanged.
     */
    def cassandraConnectionPool(value: => com.avast.syringe.config.perspective.Builder[_]): this.type = inject[Any]("cassandraConnectionPool", value)
    def batchCommitThreshold(value: => Int): this.type = inject[Int]("batchCommitThreshold", value)
  }
  /**
   * A def, so every call returns a new, separately initialized builder; use it when two
   * independently configured instances are needed.
   */
  def newExampleDao: ExampleDaoBuilder = new ExampleDaoBuilder().initialize()
  /**
   * Being lazy, the thunk is wrapped once on first access and the same value is returned
   * afterwards; newExampleDao is called only through the thunk.
   */
  lazy val exampleDao = __sm__(() => newExampleDao)

  object CassandraClientPoolFactoryBuilder {
    /**
     * The builder is typed as a Provider of ConnectionPool, while the class instantiated is
     * CassandraClientPoolFactory, so callers see the provider interface rather than the concrete
     * factory type.
     */
    type instanceType = com.avast.syringe.Provider[net.dataforte.cassandra.pool.ConnectionPool]
    val instanceClass = classOf[com.avast.cloudutils.cassandraClient.CassandraClientPoolFactory]
  }
  /**
   * Unlike the ExampleDao builder, this one only takes plain values except for hostCyclePolicy,
   * which, like cassandraConnectionPool, takes another builder.
   */
  class CassandraClientPoolFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[CassandraClientPoolFactoryBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[CassandraClientPoolFactoryBuilder.instanceType] {
    def this() = {this(CassandraClientPoolFactoryBuilder.instanceClass) }
    def set(propertyName: java.lang.String, value: => Any): this.type = inject(propertyName, value)
    def cassandraHost(value: => String): this.type = inject[String]("cassandraHost", value)
    def cassandraPort(value: => Int): this.type = inject[Int]("cassandraPort", value)
    def cassandraTimeout(value: => Int): this.type = inject[Int]("cassandraTimeout", value)
    def cassandraBatchCommitThreshold(value: => Int): this.type = inject[Int]("cassandraBatchCommitThreshold", value)
    def keyspace(value: => String): this.type = inject[String]("keyspace", value)
    def maxSleepingClients(value: => Int): this.type = inject[Int]("maxSleepingClients", value)
    def autoHostDiscovery(value: => Boolean): this.type = inject[Boolean]("autoHostDiscovery", value)
    def hostFailOverPolicy(value: => String): this.type = inject[String]("hostFailOverPolicy", value)
    /**
     * Accepts a builder, not a policy object, and injects it untyped as Any, so no compile-time
     * check ties its built type to what the property expects.
     */
    def hostCyclePolicy(value: => com.avast.syringe.config.perspective.Builder[_]): this.type = inject[Any]("hostCyclePolicy", value)
    def hostRetryInterval(value: => Long): this.type = inject[Long]("hostRetryInterval", value)
    def validateOnBorrow(value: => Boolean): this.type = inject[Boolean]("validateOnBorrow", value)
    def validateOnReturn(value: => Boolean): this.type = inject[Boolean]("validateOnReturn", value)
    def validateWhileIdle(value: => Boolean): this.type = inject[Boolean]("validateWhileIdle", value)
    /**
     * Two differently named interval settings exist here; each setter injects only its own literal
     * name, so setting one does not set the other.
     */
    def maintenanceJobIntervalMillis(value: => Int): this.type = inject[Int]("maintenanceJobIntervalMillis", value)
    def validationIntervalInMillis(value: => Int): this.type = inject[Int]("validationIntervalInMillis", value)
  }
  def newCassandraClientPoolFactory: CassandraClientPoolFactoryBuilder = new CassandraClientPoolFactoryBuilder().initialize()
  lazy val cassandraClientPoolFactory = __sm__(() => newCassandraClientPoolFactory)

  object JMXConnectionPoolMonitorBuilder {
    type instanceType = com.avast.cloudutils.cassandra.astyanax.JMXConnectionPoolMonitor
    val instanceClass = classOf[com.avast.cloudutils.cassandra.astyanax.JMXConnectionPoolMonitor]
  }
  class JMXConnectionPoolMonitorBuilder(instanceClass: Class[_]) extends SyringeBuilder[JMXConnectionPoolMonitorBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[JMXConnectionPoolMonitorBuilder.instanceType] {
    def this() = {this(JMXConnectionPoolMonitorBuilder.instanceClass) }
    def set(propertyName: java.lang.String, value: => Any): this.type = inject(propertyName, value)
    /**
     * Setter names copy the upper-case property names exactly, since the name string passed to
     * inject is the same text as the method name.
     */
    def STATUS_RETRY(value: => Byte): this.type = inject[Byte]("STATUS_RETRY", value)
    /**
     * Takes a Double, so a literal such as 1 is widened to 1.0 before injection.
     */
    def STATUS_THRESHOLD(value: => Double): this.type = inject[Double]("STATUS_THRESHOLD", value)
  }
  def newJMXConnectionPoolMonitor: JMXConnectionPoolMonitorBuilder = new JMXConnectionPoolMonitorBuilder().initialize()
  lazy val jMXConnectionPoolMonitor = __sm__(() => newJMXConnectionPoolMonitor)

  object CassandraClusterProviderImplBuilder {
    type instanceType = com.avast.cloudutils.cassandra.astyanax.CassandraClusterProviderImpl
    val instanceClass = classOf[com.avast.cloudutils.cassandra.astyanax.CassandraClusterProviderImpl]
  }
  class CassandraClusterProviderImplBuilder(instanceClass: Class[_]) extends SyringeBuilder[CassandraClusterProviderImplBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[CassandraClusterProviderImplBuilder.instanceType] {
    def this() = {this(CassandraClusterProviderImplBuilder.instanceClass) }
    def set(propertyName: java.lang.String, value: => Any): this.type = inject(propertyName, value)
    /**
     * Seeds are injected as a single String, so any list of hosts must already be joined into one
     * value by the caller.
     */
    def seeds(value: => String): this.type = inject[String]("seeds", value)
    def port(value: => Int): this.type = inject[Int]("port", value)
    def connectionTimeout(value: => Int): this.type = inject[Int]("connectionTimeout", value)
    def socketTimeout(value: => Int): this.type = inject[Int]("socketTimeout", value)
    def maxConnectionsPerHost(value: => Int): this.type = inject[Int]("maxConnectionsPerHost", value)
    def clusterName(value: => String): this.type = inject[String]("clusterName", value)
    /**
     * Read and write consistency levels are separate String properties; a value set through clRead
     * does not affect clWrite.
     */
    def clRead(value: => String): this.type = inject[String]("clRead", value)
    def clWrite(value: => String): this.type = inject[String]("clWrite", value)
    /**
     * Another builder-valued dependency injected as Any; passing a builder lets the referenced
     * component be configured independently and chained into this one.
     */
    def sslConnectionContext(value: => com.avast.syringe.config.perspective.Builder[_]): this.type = inject[Any]("sslConnectionContext", value)
  }
  def newCassandraClusterProviderImpl: CassandraClusterProviderImplBuilder = new CassandraClusterProviderImplBuilder().initialize()
  lazy val cassandraClusterProviderImpl = __sm__(() => newCassandraClusterProviderImpl)

  object AstyanaxUtilsFailRandomBuilder {
    type instanceType = com.avast.cloudutils.cassandra.astyanax.AstyanaxUtilsFailRandom
    val instanceClass = classOf[com.avast.cloudutils.cassandra.astyanax.AstyanaxUtilsFailRandom]
  }
  class AstyanaxUtilsFailRandomBuilder(instanceClass: Class[_]) extends SyringeBuilder[AstyanaxUtilsFailRandomBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[AstyanaxUtilsFailRandomBuilder.instanceType] {
    def this() = {this(AstyanaxUtilsFailRandomBuilder.instanceClass) }
    def set(propertyName: java.lang.String, value: => Any): this.type = inject(propertyName, value)
    /**
     * An Int property, with the two timeout setters below taking Long, so a large millisecond
     * value fits without overflow, for example 3000000000L.
     */
    def chanceOfFailure(value: => Int): this.type = inject[Int]("chanceOfFailure", value)
    def cassandraReadTimeoutMillis(value: => Long): this.type = inject[Long]("cassandraReadTimeoutMillis", value)
    def cassandraWriteTimeoutMillis(value: => Long): this.type = inject[Long]("cassandraWriteTimeoutMillis", value)
  }
  def newAstyanaxUtilsFailRandom: AstyanaxUtilsFailRandomBuilder = new AstyanaxUtilsFailRandomBuilder().initialize()
  lazy val astyanaxUtilsFailRandom = __sm__(() => newAstyanaxUtilsFailRandom)

  object AstyanaxUtilsBuilder {
    type instanceType = com.avast.cloudutils.cassandra.astyanax.AstyanaxUtils
    val instanceClass = classOf[com.avast.cloudutils.cassandra.astyanax.AstyanaxUtils]
  }
  class AstyanaxUtilsBuilder(instanceClass: Class[_]) extends SyringeBuilder[AstyanaxUtilsBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[AstyanaxUtilsBuilder.instanceType] {
    def this() = {this(AstyanaxUtilsBuilder.instanceClass) }
    def set(propertyName: java.lang.String, value: => Any): this.type = inject(propertyName, value)
    /**
     * Same two timeout properties as the fail-random builder, but this builder has no
     * chanceOfFailure setter; set would be needed to inject any other name.
     */
    def cassandraReadTimeoutMillis(value: => Long): this.type = inject[Long]("cassandraReadTimeoutMillis", value)
    def cassandraWriteTimeoutMillis(value: => Long): this.type = inject[Long]("cassandraWriteTimeoutMillis", value)
  }
  def newAstyanaxUtils: AstyanaxUtilsBuilder = new AstyanaxUtilsBuilder().initialize()
  lazy val astyanaxUtils = __sm__(() => newAstyanaxUtils)

  object AbstractAstyanaxDaoImplBuilder {
    type instanceType = com.avast.cloudutils.cassandra.astyanax.AbstractAstyanaxDaoImpl
    val instanceClass = classOf[com.avast.cloudutils.cassandra.astyanax.AbstractAstyanaxDaoImpl]
  }
  class AbstractAstyanaxDaoImplBuilder(instanceClass: Class[_]) extends SyringeBuilder[AbstractAstyanaxDaoImplBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[AbstractAstyanaxDaoImplBuilder.instanceType] {
    def this() = {this(AbstractAstyanaxDaoImplBuilder.instanceClass) }
    def set(propertyName: java.lang.String, value: => Any): this.type = inject(propertyName, value)
    /**
     * The only dependency this builder exposes is a cluster provider builder, for example the one
     * produced by newCassandraClusterProviderImpl, chained in here before initialization of the
     * DAO.
     */
    def cassandraClusterProvider(value: => com.avast.syringe.config.perspective.Builder[_]): this.type = inject[Any]("cassandraClusterProvider", value)
  }
  def newAbstractAstyanaxDaoImpl: AbstractAstyanaxDaoImplBuilder = new AbstractAstyanaxDaoImplBuilder().initialize()
  /**
   * As with the other lazy vals, this is computed once per mixing module instance; calling
   * newAbstractAstyanaxDaoImpl directly bypasses it and yields a separate builder.
   */
  lazy val abstractAstyanaxDaoImpl = __sm__(() => newAbstractAstyanaxDaoImpl)

}
