/*
 * Sits between JMX clients and a real MBeanServer, writing one audit entry per call and then
 * passing the call through unchanged. The target server is supplied through setMBeanServer, as the
 * MBeanServerForwarder interface provides, and must be set before any forwarded call. Each
 * forwarding method first calls a check helper chosen by the kind of access (read, write, create,
 * delete, instantiate, invoke, query, deserialize, notification). The helper builds a sentence
 * naming the caller from getContextUsername, the connector name given at construction and the
 * target, and hands it to the shared audit log. Helpers swallow every exception, so auditing never
 * stops or alters the forwarded call.
 */
package network365.agora.management.configuration;

import java.io.ObjectInputStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;
import javax.management.remote.MBeanServerForwarder;
import javax.security.auth.Subject;

/**
 * This class forwards all MBeanServer metod calls to a contained MBeanServer instance, but performs
 * auditing of method during that process.
 */
public class AuditedMBeanServer
	implements MBeanServerForwarder
{
	/**
	 * Username to assume if MBeanServer being wrapped by this class is configured to
	 * run without authentication.
	 */
	protected static final String ANONYMOUS_USERNAME = "UNKNOWN";
	/**
	 * Username to assume if AccessControlContext seems to contain Subject with invalid Principals.
	 */
	protected static final String BADCONTEXT_USERNAME = "INVALID CONTEXT";

	/**
	 * Constant category string that AuditLog-related code can use to identify all events
	 * from this class.
	 */
	public static final String AUDIT_CATEGORY = "mzone.slee.AuditLog";

	/**
	 * True if the MBeanServer being wrapped runs with authentication, false if it runs anonymously.
	 */
	protected boolean authRequired;

	/**
	 * Local AuditLog instance used for storing the JMX audit entries.
	 */
	private network365.agora.server.AuditLog logger;

	/**
	 * MBeanServer instance being wrapped by this class.
	 */
	private MBeanServer server;


	/**
	 * Name given at construction that each entry quotes after via, showing which connector the
	 * call came through.
	 */
	private String connectorName;

	/**
	 * Class constructor.
	 *
	 * @param connector name of connector that is using this mbean server
	 * @param mustAuth Boolean parameter informing if the server that is being wrapped by this
	 * class is running in an authenticating environment.
	 */
	public AuditedMBeanServer( String connector, boolean mustAuth )
	{
		// Read by getContextUsername for every entry; when false, every entry names
		// ANONYMOUS_USERNAME whatever the caller's Subject holds.
		authRequired = mustAuth;
		// Obtained from the same getAuditLog() call that the AuditLog management bean uses for its
		// settings.
		logger = network365.agora.server.AuditLog.getAuditLog();
		connectorName = connector;
	}

	public MBeanServer getMBeanServer() {
		// Null until setMBeanServer is called.
		return server;
	}

	public void setMBeanServer(MBeanServer mBeanServer) {
		// Replaces the forwarding target; later calls go to the new server while entries already
		// written are unaffected.
		this.server = mBeanServer;
	}

	public void addNotificationListener(ObjectName objectName, NotificationListener notificationListener, NotificationFilter notificationFilter, Object o) throws InstanceNotFoundException {
		// The entry is written before delegation, so a call that then fails in the wrapped server,
		// for example with InstanceNotFoundException, is still recorded.
		checkNotification("addNotificationListener",objectName);
		server.addNotificationListener(objectName, notificationListener, notificationFilter, o);
	}

	public void addNotificationListener(ObjectName objectName, ObjectName objectName1, NotificationFilter notificationFilter, Object o) throws InstanceNotFoundException {
		// Only the broadcaster name is recorded; the listener name, filter and handback do not
		// appear in the entry.
		checkNotification("addNotificationListener",objectName);
		server.addNotificationListener( objectName, objectName1, notificationFilter,o);
	}

	public void removeNotificationListener(ObjectName objectName, ObjectName objectName1) throws InstanceNotFoundException, ListenerNotFoundException {
		checkNotification("removeNotificationListener",objectName);
		server.removeNotificationListener(objectName, objectName1);
	}

	public void removeNotificationListener(ObjectName objectName, NotificationListener notificationListener) throws InstanceNotFoundException, ListenerNotFoundException {
		checkNotification("removeNotificationListener",objectName);
		server.removeNotificationListener( objectName, notificationListener);
	}

	public void removeNotificationListener(ObjectName objectName, ObjectName objectName1, NotificationFilter notificationFilter, Object o) throws InstanceNotFoundException, ListenerNotFoundException {
		checkNotification("removeNotificationListener",objectName);
		server.removeNotificationListener(objectName, objectName1, notificationFilter, o);
	}

	public void removeNotificationListener(ObjectName objectName, NotificationListener notificationListener, NotificationFilter notificationFilter, Object o) throws InstanceNotFoundException, ListenerNotFoundException {
		checkNotification("removeNotificationListener",objectName);
		server.removeNotificationListener(objectName, notificationListener, notificationFilter, o);
	}

	public MBeanInfo getMBeanInfo(ObjectName objectName) throws InstanceNotFoundException, IntrospectionException, ReflectionException {
		// Read-style calls share checkRead, so entries for getMBeanInfo and getAttribute differ
		// only in the method name they carry.
		checkRead("getMBeanInfo", objectName);
		return server.getMBeanInfo(objectName);
	}

	public boolean isInstanceOf(ObjectName objectName, String s) throws InstanceNotFoundException {
		checkRead("isInstanceOf", objectName);
		return server.isInstanceOf(objectName, s);
	}

	public String[] getDomains() {
		// No target object applies, so null is passed and StringBuffer.append(Object) writes it as
		// the text null, giving for example: User 'UNKNOWN' via 'jmx' accessed object 'null' using
		// method 'getDomains'.
		checkRead("getDomains", null);
		return server.getDomains();
	}

	public String getDefaultDomain() {
		checkRead("getDefaultDomain", null);
		return server.getDefaultDomain();
	}

	public ObjectInstance createMBean(String s, ObjectName objectName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
		// The argument arrays are passed as null for the no-argument forms, which drops the
		// Parameters and Signature sections from the entry.
		checkCreate("createMBean", s,objectName,null,null,null);
		return server.createMBean(s,objectName);
	}

	public ObjectInstance createMBean(String s, ObjectName objectName, Object[] objects, String[] strings) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
		checkCreate("createMBean", s,objectName,null,objects,strings);
		return server.createMBean(s, objectName, objects, strings);
	}

	public ObjectInstance createMBean(String s, ObjectName objectName, ObjectName objectName1) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
		// The loader name is passed on so the entry records it instead of default ClassLoader.
		checkCreate("createMBean", s,objectName,objectName1,null,null);
		return server.createMBean(s, objectName, objectName1);
	}

	public ObjectInstance createMBean(String s, ObjectName objectName, ObjectName objectName1, Object[] objects, String[] strings) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
		checkCreate("createMBean", s,objectName,objectName1,objects,strings);
		return server.createMBean( s, objectName, objectName1,objects, strings);
	}

	public Object getAttribute(ObjectName objectName, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
		// The attribute name is not included; only the object and the method name are recorded.
		checkRead("getAttribute", objectName);
		return server.getAttribute(objectName, attribute);
	}

	public AttributeList getAttributes(ObjectName objectName, String[] strings) throws InstanceNotFoundException, ReflectionException {
		checkRead("getAttributes", objectName);
		return server.getAttributes(objectName, strings);
	}

	public ObjectInstance getObjectInstance(ObjectName objectName) throws InstanceNotFoundException {
		checkRead("getObjectInstance", objectName);
		return server.getObjectInstance(objectName);
	}

	public Integer getMBeanCount() {
		checkRead("getMBeanCount", null);
		return server.getMBeanCount();
	}

	public boolean isRegistered(ObjectName objectName) {
		checkRead("isRegistered", objectName);
		return server.isRegistered(objectName);
	}

	public Object invoke(ObjectName objectName, String operationName, Object[] objects, String[] strings) throws InstanceNotFoundException, MBeanException, ReflectionException {
		// The operation name and every argument value are written, each argument as its toString
		// text through StringBuffer.append.
		checkInvoke("invoke", objectName, operationName, objects, strings);
		return server.invoke(objectName, operationName, objects, strings);
	}

	public Set queryMBeans(ObjectName objectName, QueryExp queryExp) {
		// The name pattern is logged as given, including null when the caller matches all names.
		checkQuery("queryMBeans", objectName, queryExp);
		return server.queryMBeans( objectName, queryExp);
	}

	public Set queryNames(ObjectName objectName, QueryExp queryExp) {
		checkQuery("queryNames", objectName, queryExp);
		return server.queryNames(objectName, queryExp);
	}

	public Object instantiate(String s) throws ReflectionException, MBeanException {
		// instantiate has no ObjectName of its own, so the class name is what the entry describes.
		checkInstantiate("instantiate",s,null,null,null);
		return server.instantiate(s);
	}

	public Object instantiate(String s, ObjectName objectName) throws ReflectionException, MBeanException, InstanceNotFoundException {
		checkInstantiate("instantiate",s,objectName,null,null);
		return server.instantiate( s, objectName);
	}

	public Object instantiate(String s, Object[] objects, String[] strings) throws ReflectionException, MBeanException {
		checkInstantiate("instantiate",s,null,objects,strings);
		return server.instantiate( s, objects, strings);
	}

	public Object instantiate(String s, ObjectName objectName, Object[] objects, String[] strings) throws ReflectionException, MBeanException, InstanceNotFoundException {
		checkInstantiate("instantiate",s,objectName,objects,strings);
		return server.instantiate( s,objectName, objects, strings);
	}

	public ObjectInstance registerMBean(Object o, ObjectName objectName) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		// registerMBean takes an existing object, so its runtime class name is recorded as the
		// class, and with no loader the entry reads loader 'default ClassLoader'.
		checkCreate("registerMBean", o.getClass().getName(), objectName, null, null, null);
		return server.registerMBean(o, objectName);
	}

	public void unregisterMBean(ObjectName objectName) throws InstanceNotFoundException, MBeanRegistrationException {
		// Logged before removal, so the entry exists even when the name turns out not to be
		// registered.
		checkDelete("unregisterMBean",objectName);
		server.unregisterMBean(objectName);
	}

	public ObjectInputStream deserialize(String s, ObjectName objectName, byte[] bytes) throws InstanceNotFoundException, OperationsException, ReflectionException {
		// The String and byte[] form below logs the class name while the other two forms log the
		// ObjectName, which is why checkDeserialize takes an Object.
		checkDeserialize("deserialize",objectName);
		return server.deserialize(s, objectName, bytes);
	}

	public ObjectInputStream deserialize(String s, byte[] bytes) throws OperationsException, ReflectionException {
		checkDeserialize("deserialize",s);
		return server.deserialize(s, bytes);
	}

	public ObjectInputStream deserialize(ObjectName objectName, byte[] bytes) throws InstanceNotFoundException, OperationsException {
		checkDeserialize("deserialize",objectName);
		return server.deserialize(objectName, bytes);
	}

	public ClassLoader getClassLoaderFor(ObjectName objectName) throws InstanceNotFoundException {
		// not audited
		return server.getClassLoaderFor(objectName);
	}

	public ClassLoader getClassLoader(ObjectName objectName) throws InstanceNotFoundException {
		// not audited
		return server.getClassLoader(objectName);
	}

	public ClassLoaderRepository getClassLoaderRepository() {
		// not audited
		return server.getClassLoaderRepository();
	}

	public void setAttribute(ObjectName objectName, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		// Only the object name is recorded; the attribute's name and new value are not written.
		checkWrite("setAttribute", objectName);
		server.setAttribute(objectName,attribute);
	}

	public AttributeList setAttributes(ObjectName objectName, AttributeList attributeList) throws InstanceNotFoundException, ReflectionException {
		checkWrite("setAttributes", objectName);
		return server.setAttributes(objectName, attributeList);
	}

	/**
	 * Internal method that generates Audit entries for the method createMBean/registerMBean.
	 */
	protected void checkCreate(String methodName, String className, ObjectName objectName, ObjectName loaderName,Object[] params, String[] signature)
	{
		// The entry is built piece by piece: user, connector, object, class, loader, method, then
		// the optional arrays. Any exception, from the username lookup or from an element's
		// toString, is caught and ignored, so the forwarded call always proceeds with or without
		// an entry.
		try {
			StringBuffer auditString = new StringBuffer();
			auditString.append("User '");
			auditString.append(getContextUsername());
			auditString.append("' ");

			auditString.append("via '");
			auditString.append(connectorName);
			auditString.append("' ");

			auditString.append("created object '");
			auditString.append(objectName);
			auditString.append("' ");
			auditString.append("class '");
			auditString.append(className);
			auditString.append("' ");
			auditString.append("loader '");
			// A null loader means the call named no loader, written as default ClassLoader.
			if (loaderName!=null)
				auditString.append(loaderName);
			else
				auditString.append("default ClassLoader");
			auditString.append("' ");
			auditString.append("using method '");
			auditString.append(methodName);
			auditString.append("' ");
			// Each element is quoted separately; for params {5, "x"} the text becomes Parameters
			// array: '5' 'x'. An empty array writes the heading with nothing after it, while null
			// writes nothing at all.
			if (params!=null) {
				auditString.append("Parameters array: ");
				int paramsLength = params.length;
				for (int i = 0; i < paramsLength; i++) {
					auditString.append("'");
					auditString.append(params[i]);
					auditString.append("' ");
				}
			}
			if (signature!=null) {
				auditString.append("Signature array: ");
				int signatureLength = signature.length;
				for (int i = 0; i < signatureLength; i++) {
					auditString.append("'");
					auditString.append(signature[i]);
					auditString.append("' ");
				}
			}
			// The finished sentence goes to the audit log's debug method in a single call.
			logger.debug(auditString.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Internal method that generates Audit entries for the method unregisterMBean.
	 */
	protected void checkDelete(String methodName, ObjectName objectName)
	{
		// Same prefix as every other entry; only the verb deleted and the object name differ.
		try {
			StringBuffer auditString = new StringBuffer();
			auditString.append("User '");
			auditString.append(getContextUsername());
			auditString.append("' ");

			auditString.append("via '");
			auditString.append(connectorName);
			auditString.append("' ");

			auditString.append("deleted object '");
			auditString.append(objectName);
			auditString.append("' ");
			auditString.append("using method '");
			auditString.append(methodName);
			auditString.append("' ");
			logger.debug(auditString.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Internal method that generates Audit entries for the method deserialize.
	 */
	protected void checkDeserialize(String methodName, Object objectNameOrClass)
	{
		// The argument is appended through its toString, so an ObjectName and a class-name String
		// both fit the same template.
		try {
			StringBuffer auditString = new StringBuffer();
			auditString.append("User '");
			auditString.append(getContextUsername());
			auditString.append("' ");

			auditString.append("via '");
			auditString.append(connectorName);
			auditString.append("' ");

			auditString.append("deserialized object '");
			auditString.append(objectNameOrClass);
			auditString.append("' ");
			auditString.append("using method '");
			auditString.append(methodName);
			auditString.append("' ");
			logger.debug(auditString.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Internal method that generates Audit entries for the method instantiate.
	 */
	protected void checkInstantiate(String methodName, String className, ObjectName loaderName, Object[] params, String[] signature)
	{
		// Follows checkCreate without an object name, since instantiate builds an object without
		// registering it.
		try {
			StringBuffer auditString = new StringBuffer();
			auditString.append("User '");
			auditString.append(getContextUsername());
			auditString.append("' ");

			auditString.append("via '");
			auditString.append(connectorName);
			auditString.append("' ");

			auditString.append("instantiated object of  '");
			auditString.append(className);
			auditString.append("' ");
			auditString.append("loader '");
			if (loaderName!=null)
				auditString.append(loaderName);
			else
				auditString.append("default ClassLoader");
			auditString.append("' ");
			auditString.append("using method '");
			auditString.append(methodName);
			auditString.append("' ");
			if (params!=null) {
				auditString.append("Parameters array: ");
				int paramsLength = params.length;
				for (int i = 0; i < paramsLength; i++) {
					auditString.append("'");
					auditString.append(params[i]);
					auditString.append("' ");
				}
			}
			if (signature!=null) {
				auditString.append("Signature array: ");
				int signatureLength = signature.length;
				for (int i = 0; i < signatureLength; i++) {
					auditString.append("'");
					auditString.append(signature[i]);
					auditString.append("' ");
				}
			}
			logger.debug(auditString.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Internal method that generates Audit entries for the method read operations.
	 */
	protected void checkRead(String methodName, ObjectName objectName)
	{
		// The same template serves checkDelete, checkWrite, checkQuery and checkNotification,
		// which differ only in the verb.
		try {
			StringBuffer auditString = new StringBuffer();
			auditString.append("User '");
			auditString.append(getContextUsername());
			auditString.append("' ");

			auditString.append("via '");
			auditString.append(connectorName);
			auditString.append("' ");

			auditString.append("accessed object '");
			auditString.append(objectName);
			auditString.append("' ");
			auditString.append("using method '");
			auditString.append(methodName);
			auditString.append("' ");
			logger.debug(auditString.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Internal method that generates Audit entries for the method write operations.
	 */
	protected void checkWrite(String methodName, ObjectName objectName)
	{
		// Example for setAttribute on d:type=X with authentication off: User 'UNKNOWN' via 'jmx'
		// updated object 'd:type=X' using method 'setAttribute'.
		try {
			StringBuffer auditString = new StringBuffer();
			auditString.append("User '");
			auditString.append(getContextUsername());
			auditString.append("' ");

			auditString.append("via '");
			auditString.append(connectorName);
			auditString.append("' ");

			auditString.append("updated object '");
			auditString.append(objectName);
			auditString.append("' ");
			auditString.append("using method '");
			auditString.append(methodName);
			auditString.append("' ");
			logger.debug(auditString.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Internal method that generates Audit entries for the method query operations.
	 */
	protected void checkQuery(String methodName, ObjectName objectName,  QueryExp query)
	{
		// A null pattern, which matches every name, is written as 'null'.
		try {
			StringBuffer auditString = new StringBuffer();
			auditString.append("User '");
			auditString.append(getContextUsername());
			auditString.append("' ");

			auditString.append("via '");
			auditString.append(connectorName);
			auditString.append("' ");

			auditString.append("queried object '");
			auditString.append(objectName);
			auditString.append("' ");
			auditString.append("using method '");
			auditString.append(methodName);
			auditString.append("' ");
			logger.debug(auditString.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Internal method that generates Audit entries for the method invoke operations.
	 */

	protected void checkInvoke(String methodName, ObjectName objectName,  String operationName, Object[] params,
							   String[] signature) {
		// Adds an operation section to the read template, then the same optional Parameters and
		// Signature sections as checkCreate; a no-argument operation called with empty arrays
		// still writes both headings.
		try {
			StringBuffer auditString = new StringBuffer();
			auditString.append("User '");
			auditString.append(getContextUsername());
			auditString.append("' ");

			auditString.append("via '");
			auditString.append(connectorName);
			auditString.append("' ");

			auditString.append("invoked object '");
			auditString.append(objectName);
			auditString.append("' ");
			auditString.append("using method '");
			auditString.append(methodName);
			auditString.append("' ");
			auditString.append("operation '");
			auditString.append(operationName);
			auditString.append("' ");
			if (params!=null) {
				auditString.append("Parameters array: ");
				int paramsLength = params.length;
				for (int i = 0; i < paramsLength; i++) {
					auditString.append("'");
					auditString.append(params[i]);
					auditString.append("' ");
				}
			}
			if (signature!=null) {
				auditString.append("Signature array: ");
				int signatureLength = signature.length;
				for (int i = 0; i < signatureLength; i++) {
					auditString.append("'");
					auditString.append(signature[i]);
					auditString.append("' ");
				}
			}
			logger.debug(auditString.toString());
		} catch (Exception e) {
		}

	}

	/**
	 * Internal method that generates Audit entries for the method (add/remove) Notification operations.
	 */
	protected void checkNotification(String methodName, ObjectName objectName)
	{
		// Used for both adding and removing listeners; methodName is the only field that tells
		// them apart.
		try {
			StringBuffer auditString = new StringBuffer();
			auditString.append("User '");
			auditString.append(getContextUsername());
			auditString.append("' ");

			auditString.append("via '");
			auditString.append(connectorName);
			auditString.append("' ");

			auditString.append("notified object '");
			auditString.append(objectName);
			auditString.append("' ");
			auditString.append("using method '");
			auditString.append(methodName);
			auditString.append("' ");
			logger.debug(auditString.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Internal method that attempts to find the name of the client user, if any - if none, it
	 * will just log the ANONYMOUS_USERNAME constant as the user name.
	 */
	private String getContextUsername()
	{
		// get the Subject from the current access control context
		AccessControlContext context = AccessController.getContext();
		// Subject.getSubject yields null when no Subject is associated with the current access
		// control context.
		Subject contextSubject = Subject.getSubject( context );

		// Three cases fall back to ANONYMOUS_USERNAME: authentication is off, no Subject is bound,
		// or the Subject has no principals. The last check keeps next() below from failing on an
		// empty set.
		if ( authRequired==false || contextSubject == null || contextSubject.getPrincipals().iterator().hasNext() == false )
		{
			return ANONYMOUS_USERNAME;
		}

		// With several principals, only the one the set's iterator returns first is named, so the
		// choice follows the set's iteration order.
		Principal p  = (Principal) contextSubject.getPrincipals().iterator().next();

		return p.getName();
	}
}
