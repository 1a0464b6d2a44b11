package com.elsatix.api.security.impl;

import com.elsatix.api.exception.ApiSecurityException;
import com.elsatix.api.security.Authenticator;
import com.elsatix.api.security.SessionContext;
import com.elsatix.api.security.exception.AdditionalSecurityException;
import com.elsatix.api.security.exception.NewPinAcceptedException;
import com.elsatix.api.security.exception.NewPinRequiredException;
import com.elsatix.api.security.exception.NextCodeRequiredException;
import com.elsatix.config.Config;
import com.elsatix.util.StringUtil;
import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.PinData;

import org.apache.log4j.Logger;

/**
 * 
 * This class takes the userName and passcode and checks whether every User can be verified
 * against the RSA Authentication Manager.
 * Remember that you need to have a valid current tokencode and the next tokencode to login
 * for the first time or the correct new PIN, the users chose.
 * 
 *
 */
public class RSASecurIDAuthenticator extends Authenticator{

	private static final Logger logger = Logger.getLogger(RSASecurIDAuthenticator.class.getName());
	private AuthSessionFactory factory = null;//The connection to the windows domain
	private AuthSession session = null;//The connection to the authentication manager
	private String user = null;//The full username
	private PinData pd = null;
	private int userSelectable=0;
	public static final int PINDATA_USER_SELECTABLE = 1; 
	public static final int PINDATA_CANNOT_CHOOSE_PIN= 0;
	private int pinChangeTries = 0;

	public void doAuth(SessionContext sessionContext) throws ApiSecurityException{
		user = sessionContext.getUser();
		String passcode = sessionContext.getPass();
		passcode = splitEnteredPassword(passcode, user)[0];
		try {
			createConnections();
			doAuth(passcode);
		} catch (ApiSecurityException e){
			throw e;
		} catch (Exception e) {
			logger.error("While trying to authenticate the following error occurred: "+e.getMessage());
			throw new ApiSecurityException(Authenticator.LOGIN_ERROR);
		}
	}

	/**
	 * 
	 * @param passcode - only the tokencode, without PIN or password.
	 * @throws ApiSecurityException
	 */
	public void doAuth(String passcode) throws ApiSecurityException{
		try {
			if(user==null){
				logger.error("Username is null. Call the method doAuth(SessionContext) " +
						"to set the username properly.");
				throw new ApiSecurityException(Authenticator.LOGIN_ERROR);
			}
			//splitDomainAndUser
			String rsaUser = StringUtil.splitDomainAndUser(user)[1];
			session.lock(rsaUser);
			int statusCode = session.check(rsaUser, passcode);


			/* Normal status. Successful! */
			if (statusCode == 0) {
				return;
			}  else if (statusCode == 1) {
				throw new ApiSecurityException(Authenticator.LOGIN_FAILED);
			} else {
				//switch shows a status-code, which is interesting for further authentication
				switch (statusCode){
				case 2: // next code required
					throw new NextCodeRequiredException("Next tokencode required for user "+user);
				case 5: // new PIN required
					throw new NewPinRequiredException("New Pin required for user "+user);
				default: throw new ApiSecurityException(Authenticator.LOGIN_ERROR);
			} }
		} catch(AdditionalSecurityException e){
			throw e;
		} catch (Exception e) {
			throw new ApiSecurityException(e.getMessage(), e);
		}         
	}

	/**
	 * Closing the connections to the domain and the authentication manager.
	 */
	public void closeAll(){
		if(session!=null)
			try {
				session.close();
			} catch (AuthAgentException e) {
				logger.info("Couldn't close AuthSession for user "+user);
			}
		if(factory!=null)
			try {
				factory.shutdown();
			} catch (AuthAgentException e) {
				logger.info("Couldn't shutdown the AuthSessionFactory for user "+user);
			}
	}

	/**
	 * create the connection to the domain and the authentication manager
	 * @throws Exception 
	 */
	private void createConnections() throws Exception {
		// Get a factory with the configuration
		factory = AuthSessionFactory.getInstance(Config.getConfig().RSASecurIDServerConfigPath());
		if (factory == null) {
			logger.error("Couldn't get an instance of AuthSessionFactory.");
			throw new ApiSecurityException(Authenticator.LOGIN_ERROR);
		}
		
		// Create a user session
		session = factory.createUserSession();

	}
	
	/**
	 * The entered password will be split into two parts at the first whitespace.
	 * @param pwd
	 * @param user
	 * @return
	 * @throws ApiSecurityException
	 */
	public static String[] splitEnteredPassword(String pwd, String user) throws ApiSecurityException{
		//first case "PIN<sp>passcode"
		String[] split = pwd.split("\\s");
		//if split > 2 join all latter parts into the second part
		if(split.length>2){
			for( int i = 2; i < split.length; i++ ) {
				split[1]+=" "+split[i];
			}
			split = new String[]{split[0],split[1]};
		}
		if(split.length==2)
			return split;
		else {
			logger.error("Couldn't split the password for the user "+user+". Malformed " +
					"password combination.");
			throw new ApiSecurityException(Authenticator.LOGIN_ERROR);
		}
	}
	/**
	 * Creates a new SessionContext and splits the password, if needed
	 * It is up to the method caller to manage the lifecycle of the returned context.
	 * @param Session Context
	 * @return A SessionContext which won't contain a PIN
	 */
	private SessionContext createNewWinSessionContext( SessionContext sessionContext ) throws Exception {
		String[] splitPwd = splitEnteredPassword( sessionContext.getPass(), sessionContext.getUser() );
		RMISessionContext session = new RMISessionContext(sessionContext.getRoleMapper());
		session.updateSessionData( sessionContext.getUser(), splitPwd[1]);
		return session;
	}
	
	/**
	 * @param String can be null if no new pin was required.
	 * @throws ApiSecurityException if the new PIN was invalid
	 * @throws AdditionalSecurityException if a new PIN was accepted
	 */
	public void setNewPin(final String newPin) throws Exception{
		int statusCode = session.pin(newPin);
		switch (statusCode){
		case 6: // new PIN accepted
			logger.debug("Mode \"NEW_PIN_REQUIRED\" finished successfully for user \""+user+"\"");
			throw new NewPinAcceptedException(Authenticator.NEW_PIN_ACCEPTED);
		case 7: // new PIN rejected
			throw new ApiSecurityException(Authenticator.NEW_PIN_REJECTED);
		default: 
			logger.error("Changing the PIN for user \""+user+"\" failed. The retured status code was: "+statusCode);
			throw new ApiSecurityException(Authenticator.LOGIN_ERROR);
		}
	}
	
	public String getPinRequirements(){
		String res = "";
		try{
			pd = session.getPinData();
			if(pd!=null){
				userSelectable = pd.getUserSelectable();
				if(userSelectable!=PINDATA_CANNOT_CHOOSE_PIN){
					res = "Pin should be between ";
					res+=pd.getMinPinLength()+" and ";
					res+=pd.getMaxPinLength();
					res+=(pd.isAlphanumeric()?" letters":" numbers");
					res+=".";
				}
			}
		} catch(Exception e){
			logger.warn("Couldn't retrieve the pin requirements from the Authentication Manager.");
		}
		return res;
	}

	public int getUserSelectable(){
		return userSelectable;
	}
	
	/**
	 * This method makes sure that the new PIN made from the user matches some constraints.
	 * One error is possible to receive from the Authentication Manager and that is "new PIN rejected".
	 * 
	 * 1. is both PINs aren't equal the new PIN is invalid for this system.
	 * 2. is the PIN not in the interval between the constraints (PinData) then it is also invalid.
	 * 3. the Authentication Manager decides about the new PIN value. This can be a set of allowed
	 * 		characters or another length. {@link PinData#getMinPinLength()} and {@link PinData#getMaxPinLength()}
	 * 		is considered to be the minimum and maximum of a valid textual PIN.
	 * 
	 * @param first PIN
	 * @param second PIN
	 * @return true if the PIN matches the requirements of the Authentication Manager, else false
	 */
	public boolean isNewPinValid(String first, String second) {
		boolean res = false;
		//Makes sure that both PIN are equal and filled
		if(StringUtil.isNullOrEmpty(first) || StringUtil.isNullOrEmpty(second) ||
				!first.equals(second)) {
			pinChangeTries++;
			return false;
		}
		
		try{
			//if not pinData is created yet, generate the pinData file (call this method for public access)
			if(pd==null)
				pd = session.getPinData();
			
			//min length
			int min = pd.getMinPinLength();
			//max length
			int max = pd.getMaxPinLength();
			int fl = first.length();
			//pin length is between the interval
			if(fl>=min && fl<=max){
				//characters are either digits or letters
				res = true;
				for(int i = 0; i < first.length(); i++)
			        if( pd.isAlphanumeric() && !Character.isLetterOrDigit(first.charAt(i))
			        		|| (!pd.isAlphanumeric() && !Character.isDigit(first.charAt(i)))) {
			            res = false;
			            break;
			        }
			}
		} catch(Exception e){
			//This case is good, because the PIN cannot be validated by the API
			//The PIN will be sent to the Authentication Manager, who validates this PIN.
			logger.error("Couldn't retrieve the PIN data from authentication manager for user "+
			"\""+user+"\". We now send the PIN to the Authentication Manager to let him decide "+
			"whether the pin is valid.");
			res = true;
		}

		if(!res)
			pinChangeTries++;
		return res;
	}
	
	/**
	 * Determines if a user reached a specific amount of wrong PIN entries.
	 * This amount is defined by the configured nrOfRetriesWhilePinChange.
	 * @return true if the maximum amount of wrong PIN entries was reached. 
	 */
	public boolean maxPinChangeRetriesReached(){
		boolean res = false;
		if( pinChangeTries >= Config.getConfig().nrOfRetriesWhilePinChange() )
			res = true;
		return res;
	}
	
	public String getSystemPin() throws ApiSecurityException{
		if(pd==null){
			try {
				pd = session.getPinData();
			} catch (Exception e) {
				logger.error("Error while trying to receive the PinData that are needed for " +
						"generating a system PIN for user \""+user+"\"");
				throw new ApiSecurityException(Authenticator.SYSTEM_PIN_ERROR);
			}
		}

		return pd.getSystemPin().trim();
	}
	
	public void checkNextTokencode(String tokencode) throws Exception{
		int statusCode = 4;//authentication failed
		if(tokencode!=null)
			statusCode = session.next(tokencode);
		switch (statusCode){
		case 0: // ok
			logger.debug("Mode \"NEXT_CODE_REQUIRED\" finished successfully for user \""+user+"\"");
			return;
		case 4: // authentication failed
			throw new ApiSecurityException(Authenticator.NEXT_TOKEN_ERROR);
		default: 
			logger.error("Next tokencode for user \""+user+"\" was wrong. The retured status code was: "+statusCode);
			throw new ApiSecurityException(Authenticator.LOGIN_ERROR);
		}
	}
}
