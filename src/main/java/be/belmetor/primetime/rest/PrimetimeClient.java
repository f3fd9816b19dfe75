package be.belmetor.primetime.rest;

import android.text.TextUtils;

import be.belmetor.primetime.rest.exception.PrimetimeException;
import be.belmetor.primetime.rest.exception.UnknownDeviceException;
import be.belmetor.primetime.rest.model.DeviceProfile;
import be.belmetor.primetime.rest.model.Employee;
import be.belmetor.primetime.rest.model.EmployeeCredentials;
import be.belmetor.primetime.rest.model.ErrorMessage;
import be.belmetor.primetime.rest.model.MobileBookingRequests;
import be.belmetor.primetime.rest.model.MobileBookingResponses;
import be.belmetor.primetime.util.PrefsUtils;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.xml.XmlHttpContent;
import com.google.api.client.xml.Xml;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.XmlObjectParser;

import de.akquinet.android.androlog.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.xmlpull.v1.XmlSerializer;

/**
 * A client for the primetime Rest webservice api that offers methods for each of the services it
 * supports.<br/><br/>
 * Sample use:<br/>
 * <code>
 * HttpTransport m_transport = new NetHttpTransport();
 * HttpRequestFactory m_factory = m_transport.createRequestFactory();
 * PrimetimeClient m_client = new PrimetimeClient(m_factory);
 * <br/><br/>
 * EmployeeCredentials credentials = new EmployeeCredentials("email@example.com","secret");
 * try {
 * Employee returnValue = m_client.registerUser(credentials);
 * // do something with the returned Employee object...
 * } catch (PrimetimeException e) {
 * // inspect the error message
 * } catch (UnknownDeviceException e) {
 * // the device is not known to the webservice
 * }
 * </code>
 */
public class PrimetimeClient {

	/**
	 * Maps the default prefix to the empty namespace, so XML is read and written with unqualified
	 * element names.
	 */
	protected static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
			.set("", "");
	/**
	 * One parser instance is shared by all requests and by the static parse helpers.
	 */
	protected static final XmlObjectParser PARSER = new XmlObjectParser(DICTIONARY);
	protected final HttpRequestFactory mFactory;

	public PrimetimeClient(
			HttpRequestFactory factory) {
		mFactory = factory;
	}

	/**
	 * Every request needs this parser, because the error paths read it back through
	 * request.getParser().
	 */
	public void initializeParser(final HttpRequest request) {
		request.setParser(PARSER);
	}

	/**
	 * Convenience method to deserialize an object of the given class from xml data.
	 *
	 * @param xml
	 * @return the newly constructed object containing all the xml data, or null
	 */
	private static Object parseObject(String xml, Class clazz) {
		// Stays null for null or empty input and when parsing throws IOException.
		Object object = null;
		if (!TextUtils.isEmpty(xml)) {
			try {
				object = PARSER.parseAndClose(new StringReader(xml), clazz);
			} catch (IOException e) {
				//very very NOK
			}
		}
		return object;
	}

	public static String serializeObject(Object object, String name) {
		// Stays null for a null object or on IOException, so callers must handle null.
		String xml = null;
		if (object != null) {
			XmlSerializer serializer = Xml.createSerializer();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				serializer.setOutput(out, "UTF-8");
				// name becomes the root element, for example "employee" or "mobileDeviceProfile".
				DICTIONARY.serialize(serializer, name, object);
				xml = out.toString();
			} catch (IOException e) {
				//very very NOK
			}
		}
		return xml;
	}

	/**
	 * Convenience method to deserialize an Employee object from xml data.
	 *
	 * @param xml
	 * @return the newly constructed Employee object containing all the xml data
	 */
	public static Employee parseEmployee(String xml) {
		return (Employee) parseObject(xml, Employee.class);
	}

	public static String serialize(Employee employee) {
		return serializeObject(employee, "employee");
	}

	/**
	 * Convenience method to deserialize a DeviceProfile object from xml data.
	 *
	 * @param xml
	 * @return the newly constructed DeviceProfile object containing all the xml data
	 */
	public static DeviceProfile parseDeviceProfile(String xml) {
		return (DeviceProfile) parseObject(xml, DeviceProfile.class);
	}

	public static String serialize(DeviceProfile val) {
		return serializeObject(val, "mobileDeviceProfile");
	}

	/**
	 * Try to register a new user that has supplied the given credentials on the webservice.
	 *
	 * @param credentials The credentials of the user.
	 * @return The employee information
	 * @throws PrimetimeException       When the webservice returns an error message, this
	 *                                  exception with error message({@link ErrorMessage})
	 *                                  information gets thrown.
	 * @throws UnknownDeviceException   When the webservice answers that the device is gone.
	 * @throws java.io.IOException      If an exception prohibiting successful communication with
	 *                                  the webservice occurs, an IOException will be thrown.
	 */
	public Employee registerUser(EmployeeCredentials credentials) throws PrimetimeException,
			IOException, UnknownDeviceException {
		// true allows one server switch and retry after a connection failure.
		return registerUser(credentials, true);
	}

	/**
	 * allowSwitch limits fallback to a single retry: the retry passes false, so a second
	 * SocketException or UnknownHostException is rethrown.
	 */
	private Employee registerUser(EmployeeCredentials credentials, boolean allowSwitch) throws PrimetimeException,
			IOException, UnknownDeviceException {

		// The server is read from preferences on each call, so a retry after switchServers targets
		// whichever server it selected.
		PrimetimeUrl url = PrimetimeUrl.forDevice();

		XmlHttpContent content = new XmlHttpContent(DICTIONARY, "employeeCredentials", credentials);
		Log.d("Posting " + url + " with " + content);
		HttpRequest request = mFactory.buildPostRequest(url, content);
		initializeParser(request);

		Employee output;
		try {
			HttpResponse response = request.execute();
			output = response.parseAs(Employee.class);
		} catch (SocketException e) {
			if (!allowSwitch) {
				throw e;
			}
			PrefsUtils.switchServers();
			return registerUser(credentials, false);
		} catch (UnknownHostException e) {
			if (!allowSwitch) {
				throw e;
			}
			PrefsUtils.switchServers();
			return registerUser(credentials, false);
		} catch (HttpResponseException e) {
			// HTTP 410 means the server no longer knows this device; it is reported apart from
			// ordinary error messages.
			if (e.getStatusCode() == 410) {
				throw new UnknownDeviceException();
			}
			// The error xml follows the first line of the exception message
			String response = e.getMessage();
			// For "400 Bad Request\n<xml>" this keeps "<xml>"; with no newline, indexOf gives -1
			// and the whole message is parsed.
			response = response.substring(response.indexOf('\n') + 1);
			ErrorMessage message = request.getParser().parseAndClose(
					new StringReader(response),
					ErrorMessage.class);
			throw new PrimetimeException(message);
		}

		return output;
	}

	/**
	 * Try to load information about the current device and user from the webservice.
	 *
	 * @return The Device information
	 * @throws PrimetimeException             This exception gets thrown if the webservice returns
	 *                                        an error message. Check {@link ErrorMessage} for
	 *                                        the details.
	 * @throws UnknownDeviceException         When the webservice answers that the device is gone.
	 * @throws java.io.IOException            If an exception prohibiting successful communication
	 *                                        with the webservice occurs, an IOException will be
	 *                                        thrown.
	 */
	public DeviceProfile loadMobileDeviceProfile() throws PrimetimeException, IOException,
			UnknownDeviceException {
		return loadMobileDeviceProfile(true);
	}

	private DeviceProfile loadMobileDeviceProfile(boolean allowSwitch) throws PrimetimeException, IOException,
			UnknownDeviceException {

		// GETs the same device URL that registration POSTs to.
		PrimetimeUrl url = PrimetimeUrl.forDevice();
		Log.d("Getting " + url);

		HttpRequest request = mFactory.buildGetRequest(url);
		this.initializeParser(request);
		DeviceProfile output;
		try {
			HttpResponse response = request.execute();
			output = response.parseAs(DeviceProfile.class);
		} catch (SocketException e) {
			if (!allowSwitch) {
				throw e;
			}
			PrefsUtils.switchServers();
			return loadMobileDeviceProfile(false);
		} catch (UnknownHostException e) {
			if (!allowSwitch) {
				throw e;
			}
			PrefsUtils.switchServers();
			return loadMobileDeviceProfile(false);
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == 410) {
				throw new UnknownDeviceException();
			}
			// The error xml follows the first line of the exception message
			String response = e.getMessage();
			response = response.substring(response.indexOf('\n') + 1);
			ErrorMessage message = request.getParser().parseAndClose(
					new StringReader(response),
					ErrorMessage.class);
			throw new PrimetimeException(message);
		}

		return output;
	}

	/**
	 * Try to deregister an existing user on this device on the webservice.
	 *
	 * @throws PrimetimeException             When the webservice returns an error message,
	 *                                        this exception with error message
	 *                                        ({@link ErrorMessage}) information gets thrown.
	 * @throws UnknownDeviceException         When the webservice answers that the device is gone.
	 * @throws java.io.IOException            If an exception prohibiting successful communication
	 *                                        with the webservice occurs, an IOException will be
	 *                                        thrown.
	 */
	public void deregisterUser() throws PrimetimeException, IOException,
			UnknownDeviceException {
		deregisterUser(true);
	}

	/**
	 * Nothing is returned on success; the response body is closed unread.
	 */
	private void deregisterUser(boolean allowSwitch) throws PrimetimeException, IOException,
			UnknownDeviceException {

		PrimetimeUrl url = PrimetimeUrl.forDevice();

		Log.d("Deleting " + url);
		HttpRequest request = mFactory.buildDeleteRequest(url);
		initializeParser(request);
		try {
			request.execute().ignore();
		} catch (SocketException e) {
			if (!allowSwitch) {
				throw e;
			}
			PrefsUtils.switchServers();
			// The retry's outcome is final: its exceptions propagate, and its success ends this
			// method.
			deregisterUser(false);
		} catch (UnknownHostException e) {
			if (!allowSwitch) {
				throw e;
			}
			PrefsUtils.switchServers();
			deregisterUser(false);
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == 410) {
				throw new UnknownDeviceException();
			}
			String response = e.getMessage();
			response = response.substring(response.indexOf('\n') + 1);
			ErrorMessage message = request.getParser().parseAndClose(
					new StringReader(response),
					ErrorMessage.class);
			throw new PrimetimeException(message);
		}
	}

	/**
	 * Sends new bookings to the webservice. This call can send a number of bookings with one
	 * request.
	 *
	 * @param bookings the collection of bookings this request should contain
	 * @return MobileBookingResponses that encapsulate the responses to the MobileBookingRequest.
	 * @throws PrimetimeException
	 * @throws UnknownDeviceException
	 * @throws java.io.IOException
	 */
	public MobileBookingResponses sendBookings(MobileBookingRequests bookings) throws
			PrimetimeException, IOException,
			UnknownDeviceException {
		return sendBookings(bookings, true);
	}

	/**
	 * All bookings go in one POST under mobileBookingRequests, and their answers come back
	 * together as MobileBookingResponses.
	 */
	private MobileBookingResponses sendBookings(MobileBookingRequests bookings, boolean allowSwitch) throws
			PrimetimeException, IOException,
			UnknownDeviceException {

		// Targets <server>/mobiledevices/<id>/bookings.
		PrimetimeUrl url = PrimetimeUrl.forBookings();

		XmlHttpContent content = new XmlHttpContent(DICTIONARY, "mobileBookingRequests",
				bookings);
		Log.d("Posting " + url + " with " + content);

		HttpRequest request = mFactory.buildPostRequest(url, content);
		initializeParser(request);

		MobileBookingResponses responses;
		try {
			HttpResponse response = request.execute();
			responses = response.parseAs(MobileBookingResponses.class);
		} catch (SocketException e) {
			if (!allowSwitch) {
				throw e;
			}
			PrefsUtils.switchServers();
			return sendBookings(bookings, false);
		} catch (UnknownHostException e) {
			if (!allowSwitch) {
				throw e;
			}
			PrefsUtils.switchServers();
			return sendBookings(bookings, false);
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == 410) {
				throw new UnknownDeviceException();
			}
			String response = e.getMessage();
			response = response.substring(response.indexOf('\n') + 1);
			ErrorMessage message = request.getParser().parseAndClose(new StringReader(response), ErrorMessage.class);
			throw new PrimetimeException(message);
		}

		return responses;
	}
}
