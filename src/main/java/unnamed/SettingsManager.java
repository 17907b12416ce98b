/*
 * Stores account credentials and user options as one XML record and restores them into the Account
 * array and the widgets of the Screen array. saveSettings reads the current state from the
 * widgets, mainly the per-network check items on screen 0 and the options form at screen 8, and
 * stores the serialized tree under the record name "settings5". loadSettings parses that record
 * and pushes the values back into the same widgets, the public fields and the SoundPlayer
 * singleton. Both methods expect accounts to be indexed by each network's ordinal, and both
 * screens to already hold their widget trees.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

public final class SettingsManager
{
	public String username;
	public String password;
	public int status;
	public boolean disclaimerShown;
	public boolean connectionTested;
	public int soundVolume;
	public boolean vibraEnabled;
	
	/**
	 * The caller's array is kept as is, so loadSettings updates the caller's Account objects in
	 * place.
	 */
	private Account[] accounts;
	private Screen[] screens;

	public SettingsManager(Account[] accts, Screen[] scrs)
	{
		username = "";
		password = "";
		
		disclaimerShown = false;
		connectionTested = false;
		vibraEnabled = false;
		
		accounts = accts;
		screens = scrs;
	}

	public final void saveSettings()
	{
		// Each setting is a child element keyed by its element name, with the data held as a
		// string in its "value" attribute.
		XmlElement node = new XmlElement("settings", null, null);
		for(Enumeration networks = Network.elements(); networks.hasMoreElements(); )
		{
			Network network = (Network)networks.nextElement();
			// Each per-network key is the prefix, an underscore and the network's string form, so
			// every network gets its own username, password and use entries.
			XmlElement usernameNode = new XmlElement("username" + '_' + network, null, null);
			usernameNode.setAttribute("value", accounts[network.ordinal].username);
			node.addChild(usernameNode);
			XmlElement passwordNode = new XmlElement("password" + '_' + network, null, null);
			passwordNode.setAttribute("value", accounts[network.ordinal].password);
			node.addChild(passwordNode);
			XmlElement useNode = new XmlElement("use" + '_' + network, null, null);
			// The use flag mirrors the check item on screen 0 whose name equals the network's
			// name.
			useNode.setAttribute("value", (new StringBuffer()).append("").append(((CheckItem)screens[0].rootItem.findChild(network.name)).checked).toString());
			node.addChild(useNode);
		}

		XmlElement disclaimerNode = new XmlElement("disclaimershowed", null, null);
		disclaimerNode.setAttribute("value", (new StringBuffer()).append("").append(disclaimerShown).toString());
		node.addChild(disclaimerNode);
		XmlElement connectionNode = new XmlElement("connectiontested", null, null);
		connectionNode.setAttribute("value", (new StringBuffer()).append("").append(connectionTested).toString());
		node.addChild(connectionNode);

		Form theOptions = (Form)screens[8].rootItem;

		XmlElement contactSortNode = new XmlElement("contactsort", null, null);
		// Drop-down settings are stored as the selected list index, written as decimal text.
		contactSortNode.setAttribute("value", (new StringBuffer()).append("").append(((DropDown)theOptions.findItem("sortby")).list.index).toString());
		node.addChild(contactSortNode);

		XmlElement nameShowNode = new XmlElement("nameshow", null, null);
		nameShowNode.setAttribute("value", (new StringBuffer()).append("").append(((DropDown)theOptions.findItem("showby")).list.index).toString());
		node.addChild(nameShowNode);

		XmlElement statusNode = new XmlElement("status", null, null);
		statusNode.setAttribute("value", (new StringBuffer()).append("").append(((DropDown)theOptions.findItem("status")).selection.index).toString());
		node.addChild(statusNode);

		XmlElement soundNode = new XmlElement("sound", null, null);
		soundNode.setAttribute("value", (new StringBuffer()).append("").append(((Slider)theOptions.findItem("sound")).value).toString());
		node.addChild(soundNode);

		XmlElement vibNode = new XmlElement("vibra", null, null);
		// When the device cannot vibrate, "false" is stored, so a later load turns vibration off.
		if(!SoundPlayer.getInstance().vibrationSupported)
			vibNode.setAttribute("value", "false");
		else
			vibNode.setAttribute("value", (new StringBuffer()).append("").append(((CheckItem)theOptions.findItem("vibra")).checked).toString());
		node.addChild(vibNode);

		// The XML text is encoded with the platform default charset, which matches the
		// default-charset reader used when loading.
		ResourceManager.getInstance().saveRecords("settings5", node.toString().getBytes());
	}

	/**
	 * Returns an empty string when the child is absent, so a missing key reads as false for the
	 * boolean settings.
	 */
	private static String getSettingValue(XmlElement parent, String key, String attr)
	{
		XmlElement setting;
		if((setting = parent.findChild(key)) == null)
			return "";
        
		return setting.getAttributeOrEmpty(attr);
	}

	public final void loadSettings()
	{
		Form theOptions = (Form)screens[8].rootItem;

		// These defaults apply when no record exists: volume 10 and vibration on.
		soundVolume = 10;
		vibraEnabled = true;
		byte[] data;

		if((data = ResourceManager.getInstance().loadRecords("settings5")) != null)
		{
			XmlElement root = XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(data)));
			
			String value;
			
			for(Enumeration networks = Network.elements(); networks.hasMoreElements();)
			{
				Network network = (Network)networks.nextElement();
				accounts[network.ordinal].setUsername(
				        getSettingValue(root, "username" + '_' + network, "value"));
				accounts[network.ordinal].password = 
				        getSettingValue(root, "password" + '_' + network, "value");
				// Only the exact text "true" checks the item; any other value, including a missing
				// one, unchecks it.
				value = 
				        getSettingValue(root, "use" + '_' + network, "value");
				((CheckItem)screens[0].rootItem.findChild(network.name)).setChecked(value.equals("true"));
			}

			disclaimerShown = getSettingValue(root, "disclaimershowed", "value").equals("true");
			connectionTested = getSettingValue(root, "connectiontested", "value").equals("true");
			value = getSettingValue(root, "contactsort", "value");
			int sortIndex = Integer.parseInt(value);
			DropDown nameDropDown = (DropDown)theOptions.findItem("sortby");
			nameDropDown.select(sortIndex);
            
			value = getSettingValue(root, "nameshow", "value");
			int showIndex = Integer.parseInt(value);
			nameDropDown = (DropDown)theOptions.findItem("showby");
			nameDropDown.select(showIndex);
            
			value = getSettingValue(root, "status", "value");
			status = DispatchConnection.findStatusIndex(value);
			DropDown statusDropDown = (DropDown)theOptions.findItem("status");
			statusDropDown.selectByText(value);
			// Screen 0 has its own status drop-down, which is set to the same text as the options
			// form.
			statusDropDown = (DropDown)screens[0].rootItem.findChild("status");
			statusDropDown.selectByText(value);
			value = getSettingValue(root, "sound", "value");
			// An empty sound value falls back to the default of 10.
			soundVolume = value.length() == 0 ? 10 : Integer.parseInt(value);
			vibraEnabled = getSettingValue(root, "vibra", "value").equals("true");
		}

		((Slider)theOptions.findItem("sound")).value = soundVolume;
		// The check item is only set when vibration is supported, but the player flag is set
		// either way.
		if(SoundPlayer.getInstance().vibrationSupported)
			((CheckItem)theOptions.findItem("vibra")).setChecked(vibraEnabled);
		SoundPlayer.getInstance().vibrateEnabled = vibraEnabled;
		// Multiplying before dividing keeps integer precision: a volume of 7 becomes 100 * 7 / 10
		// = 70.
		SoundPlayer.getInstance().volume = 100 * soundVolume / 10;
	}
}
