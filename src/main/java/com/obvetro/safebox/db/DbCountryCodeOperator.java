/*
 * Creates a country table of name, dialling code and time zone, fills it, and looks up a country's
 * code in it. initCountrycodeData is static and writes through the handle that DBHelper.onCreate
 * passes in. getCountryCode runs on the singleton and opens its own connection from DBHelper on
 * first use, keeping it in db. The lookup first tries an exact name match. If that misses, it
 * tries a substring match in either direction that ignores ASCII case, and it returns -1 when
 * nothing matches or a query fails.
 */
package com.obvetro.safebox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A single instance is shared, and its dbHelper is fetched when that instance is built, so
 * MyApplication must already be available before the first get().
 */
public class DbCountryCodeOperator
{

	/**
	 * 表名
	 */
	public static final String TABLENAME = "countrycode";

	/**
	 * 创建数据表的sql
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS countrycode(id integer primary key autoincrement,country varchar(64),areacode varchar(64),timezone varchar(64));";

	// 操作数据库对象的缓存对象
	private DBHelper dbHelper = DBHelper.get();

	// 单例
	private static DbCountryCodeOperator instance;

	// 操作的数据库对象
	private SQLiteDatabase db;

	// 构造
	private DbCountryCodeOperator()
	{
	}

	// 单例
	public static DbCountryCodeOperator get()
	{
		// The null check runs under the class lock, so concurrent first calls still build only one
		// instance.
		synchronized (DbCountryCodeOperator.class)
		{
			if (instance == null)
				instance = new DbCountryCodeOperator();
		}
		return instance;
	}

	/**
	 * DBHelper.onCreate calls this with the database it is creating, so the method uses that
	 * handle instead of asking DBHelper for one; SQLiteOpenHelper runs onCreate inside a
	 * transaction, so these inserts commit together with the new table.
	 */
	public static void initCountrycodeData(SQLiteDatabase db)
	{
		// Entries are split on commas, so no field may contain a comma. A name may appear more
		// than once, e.g. Kyrgyzstan and Uzbekistan, with the same code.
		String data = "Angola|244|Africa/Luanda,Afghanistan|93|Asia/Kabul,Albania|355|Europe/Tirane,Algeria|213|Africa/Algiers,Andorra|376|Europe/Andorra,Anguilla|1264|America/Anguilla,Antigua and Barbuda|1268|America/Antigua,Argentina|54|America/Argentina/Buenos_Aires,Armenia|374|Asia/Yerevan,Ascension|247|Europe/Dublin,Australia|61|Australia/Sydney,Austria|43|Europe/Vienna,Azerbaijan|994|Asia/Baku,Bahamas|1242|America/Nassau,Bahrain|973|Asia/Bahrain,Bangladesh|880|Asia/Dhaka,Barbados|1246|America/Barbados,Belarus|375|Europe/Minsk,Belgium|32|Europe/Brussels,Belize|501|America/Belize,Benin|229|Africa/Porto-Novo,Bermuda Is.|1441|Atlantic/Bermuda,Bolivia|591|America/La_Paz,Botswana|267|Africa/Gaborone,Brazil|55|America/Sao_Paulo,Brunei|673|Asia/Brunei,Bulgaria|359|Europe/Sofia,Burkina-faso|226|Africa/Ouagadougou,Burma|95|Asia/Rangoon,Burundi|257|Africa/Bujumbura,Cameroon|237|Africa/Douala,Canada|1|America/Vancouver,Cayman Is.|1345|America/Cayman,Central African Republic|236|Africa/Bangui,Chad|235|Africa/Ndjamena,Chile|56|America/Santiago,China|86|Asia/Shanghai,Colombia|57|America/Bogota,Congo|242|Africa/Brazzaville,Cook Is.|682|Pacific/Rarotonga,Costa Rica|506|America/Costa_Rica,Cuba|53|America/Havana,Cyprus|357|Asia/Nicosia,Czech Republic|420|Europe/Prague,Denmark|45|Europe/Copenhagen,Djibouti|253|Africa/Djibouti,Dominica Rep.|1890|America/Santo_Domingo,Ecuador|593|America/Guayaquil,Egypt|20|Africa/Cairo,Salvador|503|America/El_Salvador,Estonia|372|Europe/Tallinn,Ethiopia|251|Africa/Addis_Ababa,Fiji|679|Pacific/Fiji,Finland|358|Europe/Helsinki,France|33|Europe/Paris,French Guiana|594|America/Cayenne,Gabon|241|Africa/Libreville,Gambia|220|Africa/Banjul,Georgia|995|Asia/Tbilisi,Germany|49|Europe/Berlin,Ghana|233|Africa/Accra,Gibraltar|350|Europe/Gibraltar,Greece|30|Europe/Athens,Guam|1671|Pacific/Guam,Guatemala|502|America/Guatemala,Guinea|224|Africa/Malabo,Guyana|592|America/Guyana,Haiti|509|America/Port-au-Prince,Honduras|504|America/Tegucigalpa,Hongkong|852|Asia/Hong_Kong,Hungary|36|Europe/Budapest,Iceland|354|Atlantic/Reykjavik,India|91|Asia/Kolkata,Indonesia|62|Asia/Jakarta,Iran|98|Asia/Tehran,Iraq|964|Asia/Baghdad,Ireland|353|Europe/Dublin,Israel|972|Asia/Jerusalem,Italy|39|Europe/Rome,Ivory Coast|225|Africa/Abidjan,Jamaica|1876|America/Jamaica,Japan|81|Asia/Tokyo,Jordan|962|Asia/Amman,Kampuchea (Cambodia)|855|Asia/Phnom_Penh,Kazakstan|327|Asia/Almaty,Kenya|254|Africa/Nairobi,Korea|82|Asia/Seoul,Kuwait|965|Asia/Kuwait,Kyrgyzstan|996|Asia/Bishkek,Laos|856|Asia/Vientiane,Latvia|371|Europe/Riga,Lebanon|961|Asia/Beirut,Lesotho|266|Africa/Maseru,Liberia|231|Africa/Monrovia,Libya|218|Africa/Tripoli,Liechtenstein|423|Europe/Vaduz,Lithuania|370|Europe/Vilnius,Luxembourg|352|Europe/Luxembourg,Macao|853|Asia/Macau,Madagascar|261|Indian/Antananarivo,Malawi|265|Africa/Blantyre,Malaysia|60|Asia/Kuala_Lumpur,Maldives|960|Indian/Maldives,Mali|223|Africa/Bamako,Malta|356|Europe/Malta,Mariana Is|1670|Pacific/Guam,Martinique|596|America/Martinique,Mauritius|230|Indian/Mauritius,Mexico|52|America/Mexico_City,Moldova|373|Europe/Chisinau,Monaco|377|Europe/Monaco,Mongolia|976|Asia/Ulaanbaatar,Montserrat Is|1664|America/Montserrat,Morocco|212|Africa/Casablanca,Mozambique|258|Africa/Maputo,Namibia|264|Africa/Windhoek,Nauru|674|Pacific/Nauru,Nepal|977|Asia/Kathmandu,Netheriands Antilles|599|America/Caracas,Netherlands|31|Europe/Amsterdam,New Zealand|64|Pacific/Auckland,Nicaragua|505|America/Managua,Niger|227|Africa/Niamey,Nigeria|234|Africa/Lagos,North Korea|850|Asia/Pyongyang,Norway|47|Europe/Oslo,Oman|968|Asia/Muscat,Pakistan|92|Asia/Karachi,Panama|507|America/Panama,Papua New Cuinea|675|Pacific/Port_Moresby,Paraguay|595|America/Asuncion,Peru|51|America/Lima,Philippines|63|Asia/Manila,Poland|48|Europe/Warsaw,French Polynesia|689|Pacific/Tahiti,Portugal|351|Europe/Lisbon,Puerto Rico|1787|America/Puerto_Rico,Qatar|974|Asia/Qatar,Reunion|262|Indian/Reunion,Romania|40|Europe/Bucharest,Russia|7|Europe/Moscow,Saint Lueia|1758|America/St_Lucia,Saint Vincent|1784|America/St_Vincent,Samoa Eastern|684|Pacific/Pago_Pago,Samoa Western|685|Pacific/Apia,San Marino|378|Europe/San_Marino,Sao Tome and Principe|239|Africa/Sao_Tome,Saudi Arabia|966|Asia/Riyadh,Senegal|221|Africa/Dakar,Seychelles|248|Indian/Mahe,Sierra Leone|232|Africa/Freetown,Singapore|65|Asia/Singapore,Slovakia|421|Europe/Bratislava,Slovenia|386|Europe/Ljubljana,Solomon Is|677|Pacific/Guadalcanal,Somali|252|Africa/Mogadishu,South Africa|27|Africa/Johannesburg,Spain|34|Europe/Madrid,Sri Lanka|94|Asia/Colombo,Sudan|249|Africa/Khartoum,Suriname|597|America/Paramaribo,Swaziland|268|Africa/Mbabane,Sweden|46|Europe/Stockholm,Switzerland|41|Europe/Zurich,Syria|963|Asia/Damascus,Taiwan|886|Asia/Taipei,Tajikstan|992|Asia/Dushanbe,Tanzania|255|Africa/Dar_es_Salaam,Thailand|66|Asia/Bangkok,Togo|228|Africa/Lome,Tonga|676|Pacific/Tongatapu,The Dominican Republic|1809|America/Santo_Domingo,Tunisia|216|Africa/Tunis,Turkey|90|Europe/Istanbul,Turkmenistan|993|Asia/Ashgabat,Uganda|256|Africa/Kampala,Ukraine|380|Europe/Kiev,United Arab Emirates|971|Asia/Dubai,United Kingdom|44|Europe/London,United States of America|1|America/New_York,Uruguay|598|America/Montevideo,Uzbekistan|998|Asia/Tashkent,Venezuela|58|America/Caracas,Vietnam|84|Asia/Ho_Chi_Minh,Yemen|967|Asia/Aden,Yugoslavia|381|Europe/Belgrade,Zimbabwe|263|Africa/Harare,Zaire|243|Africa/Kinshasa,Zambia|260|Africa/Lusaka,Bosnia and Herzegovina|387|Europe/Sarajevo,South Sudan|211|Africa/Juba,Mauritania|222|America/Los_Angeles,Cape Verde|238|Atlantic/Cape_Verde,Equatorial Guinea|240|Africa/Malabo,Guinea-Bissau|245|Asia/Shanghai,Rwanda|250|Africa/Kigali,Comoros|269|Indian/Comoro,Aruba|297|Asia/Shanghai,Faroe Islands|298|Asia/Shanghai,Greenland|299|America/Los_Angeles,Montenegro|382|Europe/Podgorica,Croatia|385|Europe/Zagreb,Macedonia|389|Asia/Shanghai,Guadeloupe|590|Asia/Shanghai,East Timor|670|Asia/Shanghai,Vanuatu|678|Asia/Shanghai,Palau|680|Asia/Shanghai,Kiribati|686|Asia/Shanghai,New Caledonia|687|Asia/Shanghai,Palestinian|970|Asia/Shanghai,Bhutan|975|Asia/Shanghai,Kyrgyzstan|996|Asia/Shanghai,Uzbekistan|998|Asia/Samarkand,Virgin Islands (US)|1284|America/St_Thomas,Virgin Islands (British)|1340|Asia/Shanghai,Grenada|1473|Asia/Shanghai,Turks and Caicos Islands|1649|Asia/Shanghai,Dominica Federation|1767|Asia/Shanghai,Trinidad/Tobago|1868|Asia/Shanghai,Saint Kitts and Nevis|1869|Asia/Shanghai";

		// Each comma-separated entry has the form name|code|zone.
		String country = "";
		String areacode = "";
		String timezone = "";
		for (String string : data.split(","))
		{
			// Reset for each entry, so an entry that fails the check below never carries over the
			// previous entry's values.
			country = "";
			areacode = "";
			timezone = "";
			// For "Angola|244|Africa/Luanda", firIndex is 6 and secIndex is 10, which gives
			// country "Angola", areacode "244" and timezone "Africa/Luanda"; anything after the
			// second bar, even another bar, ends up in timezone.
			int firIndex = string.indexOf("|");
			int secIndex = string.indexOf("|", firIndex + 1);
			// Requiring firIndex > 0 rejects an empty name, and an entry with fewer than two bars
			// leaves secIndex at -1; in both cases the row is still inserted, with three empty
			// strings.
			if (firIndex > 0 && secIndex > 0)
			{
				country = string.substring(0, firIndex);
				areacode = string.substring(firIndex + 1, secIndex);
				timezone = string.substring(secIndex + 1);
			}
			ContentValues cv = new ContentValues();
			cv.put("country", country);
			cv.put("areacode", areacode);
			cv.put("timezone", timezone);

			// The insert result is not checked, and country has no unique constraint, so a
			// repeated name simply adds another row.
			db.insert("countrycode", null, cv);
		}
	}

	/**
	 * 根据国家获取国家码
	 * @param country 国家名
	 * @return 国家码，找不到时为-1
	 */
	public int getCountryCode(String country)
	{
		// The connection is opened once and kept in db for later calls; on a fresh install this
		// first open runs DBHelper.onCreate, which fills this table before the query below.
		if (null == db)
			db = dbHelper.getWritableDatabase();

		// -1 means not found and stays the result if both queries miss or throw.
		int countryCode = -1;

		try
		{
			// This is an exact, case-sensitive match on the stored name; the projection puts
			// areacode at index 2, which is why getInt(2) reads the code, turning stored text such
			// as "244" into 244.
			Cursor c = db.query(TABLENAME, new String[] { "country", "timezone", "areacode" }, "country=?", new String[] { country }, null, null, null);
			if (c != null)
			{
				// Only the first returned row is used; there is no ORDER BY, so when several rows
				// match, SQLite decides which one comes first.
				if (c.moveToFirst())
				{
					countryCode = c.getInt(2);
				}
				c.close();
			}
		}
		catch (Exception e)
		{
		}

		// 精确匹配失败时做双向模糊匹配
		if (countryCode == -1)
		{
			try
			{
				// The first clause matches stored names that contain the input, and the second
				// matches inputs that contain a stored name; LIKE ignores ASCII case, so "china"
				// misses the exact query but matches "China" here and returns 86. An empty input
				// makes the first pattern %%, which matches any row with a name and returns
				// whichever comes first, and a % or _ in the input acts as a wildcard.
				Cursor c = db.query(TABLENAME, new String[] { "country", "timezone", "areacode" }, "country like ?" + " OR ?" + " like '%'||country||'%'", new String[] { "%" + country + "%", country }, null, null, null);
				if (c != null)
				{
					if (c.moveToFirst())
					{
						countryCode = c.getInt(2);
					}
					c.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return countryCode;
	}

}
