/*
 * Defines the checked exception that the PKI code throws, along with a catalogue of error codes
 * and their description texts. Each code is a digit string built by concatenating a two-digit
 * module prefix, a two-digit group and a two-digit item. A code and a description passed to a
 * constructor are stored in errCode and errDesc. The cause is stored too, when it is an Exception.
 * getMessage and toString build their output from these fields and ignore the plain Throwable
 * message, so what callers see depends on which constructor was used.
 */
package cmbc.cfca.sm2rsa.common;

/**
 * Every static field is a String initialised from literals or other constant variables, so the
 * compiler treats each one as a compile-time constant and copies its value into any class that
 * references it. After changing a value here, recompile the dependent classes as well, or they
 * will keep reporting the old code.
 */
public class PKIException extends Exception {

	/**
	 * A fixed serialVersionUID keeps Java serialization treating streams written before and after
	 * edits to this class as compatible, as long as the serialized fields still match.
	 */
	private static final long serialVersionUID = 1L;

	// PKI模块编码
	protected static final String PKI_MODULE = "85";

	/**
	 * Group prefix for the crypto-device and licence codes: "85" + "00" gives "8500". Each entry
	 * below adds two more digits, so INIT becomes "850000" and READ_LICENSE_ERR becomes "850007".
	 */
	public static final String JCRYPTO = PKI_MODULE + "00";

	// 加密设备初始化失败
	public static final String INIT = JCRYPTO + "00";
	/**
	 * Description texts are plain strings with no built-in link to a code. The only pairing is by
	 * name (INIT with INIT_DES), so pass both halves of the same pair to the two-argument
	 * constructor.
	 */
	public static final String INIT_DES = "初始化加密设备失败";

	// 加密设备卸载失败
	public static final String FINI = JCRYPTO + "01";
	public static final String FINI_DES = "卸载加密设备失败";

	// 加密会话未进行初始化
	public static final String OPSESSION = JCRYPTO + "02";
	public static final String OPSESSION_DES = "加密会话未进行初始化";

	// license中的IP限制失败
	public static final String LICENSE_IP_ERR = JCRYPTO + "03";
	public static final String LICENSE_IP_ERR_DES = "检查license中的IP限制失败";

	// license中的有效期超过限制
	public static final String LICENSE_END_DATE_ERR = JCRYPTO + "04";
	public static final String LICENSE_END_DATE_ERR_DES = "使用期限已经超过license限制";

	// license中的有效期不能为空
	public static final String LICENSE_END_DATE_NOTFOUND_ERR = JCRYPTO + "05";
	public static final String LICENSE_END_DATE_NOTFOUND_ERR_DES = "试用版license中有效期不能为空";

	// 正式版license中主机IP不能为空
	public static final String LICENSE_IP_NOTFOUND_ERR = JCRYPTO + "06";
	public static final String LICENSE_IP_NOTFOUND_ERR_DES = "正式版license中主机IP不能为空";

	// 读取license文件失败
	public static final String READ_LICENSE_ERR = JCRYPTO + "07";
	public static final String READ_LICENSE_ERR_DES = "读取license文件失败";

	// hardlib 硬件加解密
	public static final String JHARDLIB = PKI_MODULE + "01";


	/**
	 * Hardware group codes start at "8501" + "00" = "850100". In this block the first few
	 * description constants end in _RES rather than _DES, but they play the same role as the other
	 * description strings.
	 */
	public static final String DATA_LOAD_FAIL = JHARDLIB + "00";
	// 装载证书信息失败
	public static final String DATA_LOAD_FAIL_RES = "装载证书信息失败";

	public static final String CREAT_CERT_OBJECT = JHARDLIB + "01";
	// 创建证书对象失败
	public static final String CREAT_CERT_OBJECT_RES = "创建证书对象失败";

	public static final String CERT_DATA_FAIL = JHARDLIB + "02";
	//装载要删除的证书信息失败
	public static final String CERT_DATA_FAIL_RES = "装载要删除的证书信息失败";

	public static final String DESTROY_CERT_OBJECT = JHARDLIB + "03";
	// 删除的证书对象失败
	public static final String DESTROY_CERT_OBJECT_RES = "删除的证书对象失败";

	public static final String GET_CERT_OBJECT = JHARDLIB + "04";
	// 得到证书对象失败
	public static final String GET_CERT_OBJECT_RES = "得到证书对象失败";

	//删除的密钥对失败
	public static final String DESTROY_KEYPAIRE_OBJECT = JHARDLIB + "05";
	public static final String DESTROY_KEYPAIRE_OBJECT_RES = "删除的密钥对失败";

	/**
	 * "850106". This code starts the key-generation and random-number entries of the hardware
	 * group, which run from 06 to 10.
	 */
	public static final String HARD_SYM_KEY = JHARDLIB + "06";
	public static final String HARD_SYM_KEY_DES = "产生对称密钥操作失败";

	public static final String HARD_KEY_PAIR = JHARDLIB + "07";
	public static final String HARD_KEY_PAIR_DES = "产生非对称密钥对失败";

	public static final String HARD_PBE_KEY = JHARDLIB + "08";
	public static final String HARD_PBE_KEY_DES = "产生PBE密钥失败";

	public static final String HARD_RANDOM = JHARDLIB + "09";
	public static final String HARD_RANDOM_DES = "产生随机数失败";

	/**
	 * Suffixes are two-character strings, so "10" follows "09" and the code stays six characters
	 * long: "8501" + "10" = "850110".
	 */
	public static final String HARD_GETKEYINFO = JHARDLIB + "10";
	public static final String HARD_GETKEYINFO_DES = "获取密钥信息失败";

	// jsofttlib软件加解密
	public static final String JSOFTLIB = PKI_MODULE + "02";

	/**
	 * Software-library codes begin at "8502" + "00" = "850200". The operation codes for encrypt,
	 * decrypt, digest, MAC and signing use items 00 to 06.
	 */
	public static final String ENCRYPT = JSOFTLIB + "00";
	public static final String ENCRYPT_DES = "加密操作失败";

	public static final String DECRYPT = JSOFTLIB + "01";
	public static final String DECRYPT_DES = "解密操作失败";

	public static final String DIGEST = JSOFTLIB + "02";
	public static final String DIGEST_DES = "文摘操作失败";

	public static final String MAC = JSOFTLIB + "03";
	public static final String MAC_DES = "MAC操作失败";

	public static final String VERIFY_MAC = JSOFTLIB + "04";
	public static final String VERIFY_MAC_DES = "验证MAC操作失败";

	public static final String SIGN = JSOFTLIB + "05";
	public static final String SIGN_DES = "签名操作失败";

	public static final String VERIFY_SIGN = JSOFTLIB + "06";
	public static final String VERIFY_SIGN_DES = "验证签名操作失败";

	/**
	 * A description with no code constant of its own. Whoever throws with it has to pick a code
	 * from elsewhere in this class.
	 */
	public static final String NOT_SUP_DES = "本操作不支持此种机制类型";

	/**
	 * The BC block starts at item 30 ("850230") and the JNI block at item 40 ("850240"). Both
	 * blocks reuse the same description texts as the hardware block's 06–10 entries, so only the
	 * code tells the three sources apart.
	 */
	public static final String BC_SYM_KEY = JSOFTLIB + "30";
	public static final String BC_SYM_KEY_DES = "产生对称密钥操作失败";

	public static final String BC_KEY_PAIR = JSOFTLIB + "31";
	public static final String BC_KEY_PAIR_DES = "产生非对称密钥对失败";

	public static final String BC_PBE_KEY = JSOFTLIB + "32";
	public static final String BC_PBE_KEY_DES = "产生PBE密钥失败";

	public static final String BC_RANDOM = JSOFTLIB + "33";
	public static final String BC_RANDOM_DES = "产生随机数失败";

	public static final String BC_GETKEYINFO = JSOFTLIB + "34";
	public static final String BC_GETKEYINFO_DES = "获取密钥信息失败";

	/**
	 * "850240". Its text matches BC_SYM_KEY_DES and HARD_SYM_KEY_DES, so log readers must go by
	 * the code to know which library failed.
	 */
	public static final String JNI_SYM_KEY = JSOFTLIB + "40";
	public static final String JNI_SYM_KEY_DES = "产生对称密钥操作失败";

	public static final String JNI_KEY_PAIR = JSOFTLIB + "41";
	public static final String JNI_KEY_PAIR_DES = "产生非对称密钥对失败";

	public static final String JNI_PBE_KEY = JSOFTLIB + "42";
	public static final String JNI_PBE_KEY_DES = "产生PBE密钥失败";

	public static final String JNI_RANDOM = JSOFTLIB + "43";
	public static final String JNI_RANDOM_DES = "产生随机数失败";

	public static final String JNI_GETKEYINFO = JSOFTLIB + "44";
	public static final String JNI_GETKEYINFO_DES = "获取密钥信息失败";

	// 解析器
	public static final String PARSER = PKI_MODULE + "03";

	/**
	 * Parser group codes begin at "8503" + "00" = "850300". They cover key conversion, DER
	 * encoding and certificate or CRL conversion.
	 */
	public static final String COV_KEY = PARSER + "00";
	public static final String COV_KEY_DES = "密钥转换操作失败";

	public static final String COV_SYM_KEY = PARSER + "01";
	public static final String COV_SYM_KEY_DES = "对称密钥转换失败";

	public static final String COV_PRV_KEY = PARSER + "02";
	public static final String COV_PRV_KEY_DES = "私钥转换失败";

	public static final String COV_PUB_KEY = PARSER + "03";
	public static final String COV_PUB_KEY_DES = "公钥转换失败";

	public static final String KEY_SPKI = PARSER + "04";
	public static final String KEY_SPKI_DES = "公钥转换为主题公钥信息失败";

	public static final String SPKI_KEY = PARSER + "05";
	public static final String SPKI_KEY_DES = "主题公钥信息转换为公钥失败";

	public static final String DEROBJ_BYTES = PARSER + "06";
	public static final String DEROBJ_BYTES_DES = "获取DER对象byte编码失败";

	public static final String BYTES_DEROBJ = PARSER + "07";
	public static final String BYTES_DEROBJ_DES = "使用byte构造DER对象失败";

	/**
	 * A free-standing description with no code constant, meant to go with one of the parser codes
	 * when a key's type is not accepted.
	 */
	public static final String ERR_KEY_TYPE_DES = "密钥类型不合法";
	
	public static final String COV_HARD_SOFT_KEY = PARSER + "08";
	public static final String COV_HARD_SOFT_KEY_DES = "加密机密钥转换软库密钥失败";
	
	public static final String COV_SOFT_HARD_KEY = PARSER + "09";
	public static final String COV_SOFT_HARD_KEY_DES = "软库密钥转换加密机密钥失败";
	

	/**
	 * "850310". The two-digit item continues past 09 with string suffixes, so ordering by string
	 * value still matches the numeric order inside a group.
	 */
	public static final String ADD_ENTER_ERR = PARSER + "10";
	public static final String ADD_ENTER_ERR_DES = "单行数据转多行数据,添加回车换行失败";
	
	public static final String COV_CERT_ERR = PARSER + "11";
	public static final String COV_CERT_ERR_DES = "转换证书到X509Cert失败";

	public static final String OCTECT_DER_ERR = PARSER + "12";
	public static final String OCTECT_DER_ERR_DES = "使用OctetString构造DER对象失败";
	
	/**
	 * Another description without a code of its own. Like ERR_KEY_TYPE_DES, it has to be paired
	 * with a code chosen at the throw site.
	 */
	public static final String ERR_KEY_LEN_DES = "密钥长度不合法";
	
	public static final String COV_ECC_KEY_ERR = PARSER + "13";
	public static final String COV_ECC_KEY_ERR_DES = "不支持的ECC密钥长度";
	
	public static final String COV_ECC_P10_ERR = PARSER + "14";
	public static final String COV_ECC_P10_ERR_DES = "转换ECC算法的PKCS10失败";
	
	public static final String COV_CRL_ERR = PARSER + "15";
	public static final String COV_CRL_ERR_DES = "转换证书到X509CRL失败";
	
	// X.509证书及证书信息列表
	public static final String X509 = PKI_MODULE + "04";

	/**
	 * X.509 group codes begin at "8504" + "00" = "850400". Items 00–07 cover required certificate
	 * fields that are empty.
	 */
	public static final String NONSUPPORT_SIGALG = X509 + "00";
	public static final String NONSUPPORT_SIGALG_DES = "不支持的签名算法";

	public static final String SUBJECT_NULL = X509 + "01";
	public static final String SUBJECT_NULL_DES = "证书主题不能为空";
	
	public static final String SN_NULL = X509 + "02";
	public static final String SN_NULL_DES = "证书序列号不能为空";
	
	public static final String ISSUER_NULL = X509 + "03";
	public static final String ISSUER_NULL_DES = "颁发者不能为空";

	public static final String SIG_ALG_NULL = X509 + "04";
	public static final String SIG_ALG_NULL_DES = "签名算法不能为空";

	public static final String NOT_AFTER_NULL = X509 + "05";
	public static final String NOT_AFTER_NULL_DES = "证书有效期结束时间不能为空";

	public static final String NOT_BEFORE_NULL = X509 + "06";
	public static final String NOT_BEFORE_NULL_DES = "证书有效期开始时间不能为空";

	public static final String PUB_KEY_NULL = X509 + "07";
	public static final String PUB_KEY_NULL_DES = "证书公钥不能为空";

	public static final String CERT_BYTES = X509 + "08";
	public static final String CERT_BYTES_DES = "证书转byte[]失败";
	
	public static final String TBSCERT_BYTES = X509 + "09";
	public static final String TBSCERT_BYTES_DES = "TBS证书转byte[]数组失败";
	
	public static final String EXTENSION_ENCODE = X509 + "10";
	public static final String EXTENSION_ENCODE_DES = "扩展域编码错误";
	
	public static final String INIT_CERT = X509 + "11";
	public static final String INIT_CERT_DES = "解析证书时初始化证书失败";
	
	public static final String ENCODED_CERT = X509 + "12";
	public static final String ENCODED_CERT_DES = "获得证书编码失败";

	/**
	 * "850413". From here the X.509 group also holds CRL entries, which share the "8504" prefix
	 * with the certificate entries.
	 */
	public static final String THIS_UPDATE_NULL = X509 + "13";
	public static final String THIS_UPDATE_NULL_DES = "CRL本次更新时间不能为空";
	
	public static final String CRL_BYTES = X509 + "14";
	public static final String CRL_BYTES_DES = "CRL转byte[]失败";
	
	public static final String TBSCRL_BYTES = X509 + "15";
	public static final String TBSCRL_BYTES_DES = "TBS CRL转byte[]数组失败";
	
	public static final String INIT_CRL = X509 + "16";
	public static final String INIT_CRL_DES = "解析CRL时初始化CRL失败";
	
	public static final String ENCODED_CRL = X509 + "17";
	public static final String ENCODED_CRL_DES = "获得CRL编码失败";
	
	/**
	 * Trust-verification codes start at item 20 ("850420"). Online CRL checking starts at item 30
	 * ("850430").
	 */
	public static final String X509_SIGN_VERIFY = X509 + "20";
	public static final String X509_SIGN_VERIFY_DES = "证书签名校验失败";
	
	public static final String X509_TRUST_UPDATE_VERIFY = X509 + "21";
	public static final String X509_TRUST_UPDATE_VERIFY_DES = "更新信任证书失败";
	
	public static final String X509_TRUST_VERIFY_SIGNVALUE = X509 + "22";
	public static final String X509_TRUST_VERIFY_SIGNVALUE_DES = "校验证书签名失败";
	
	public static final String X509_TRUST_VERIFY_VALIDATE = X509 + "23";
	public static final String X509_TRUST_VERIFY_VALIDATE_DES = "校验证书有效期失败";
	
	public static final String X509_TRUST_VERIFY_BY_CRL_OFFLINE = X509 + "24";
	public static final String X509_TRUST_VERIFY_BY_CRL_OFFLINE_DES = "校验证书是否吊销（离线CRL）失败";

	/**
	 * "850430". Items 31–33 below narrow this online CRL failure down to a missing LDAP
	 * distribution point, an invalid one, or a failed download.
	 */
	public static final String X509_TRUST_VERIFY_BY_CRL_ONLINE = X509 + "30";
	public static final String X509_TRUST_VERIFY_BY_CRL_ONLINE_DES = "校验证书是否吊销（在线CRL）失败";

	public static final String X509_TRUST_VERIFY_BY_CRL_ONLINE_MISSGING_LDAPURL = X509 + "31";
	public static final String X509_TRUST_VERIFY_BY_CRL_ONLINE_MISSGING_LDAPURL_DES = "校验证书是否吊销（在线CRL）失败: 没有CRL颁发点（LDAP）";

	public static final String X509_TRUST_VERIFY_BY_CRL_ONLINE_INVALID_LDAPURL = X509 + "32";
	public static final String X509_TRUST_VERIFY_BY_CRL_ONLINE_INVALID_LDAPURL_DES = "校验证书是否吊销（在线CRL）失败: 无效的CRL颁发点（LDAP）";

	public static final String X509_TRUST_VERIFY_BY_CRL_ONLINE_DOWNLOAD_LDAPURL = X509 + "33";
	public static final String X509_TRUST_VERIFY_BY_CRL_ONLINE_DOWNLOAD_LDAPURL_DES = "校验证书是否吊销（在线CRL）失败: 下载CRL文件失败";
	
	//扩展域
	public static final String EXTENSION = PKI_MODULE + "05";
	
	/**
	 * Extension group codes begin at "8505" + "00" = "850500".
	 */
	public static final String SELF_EXT_ENCODING_NULL = EXTENSION + "00";
	public static final String SELF_EXT_ENCODING_NULL_DES = "自定义扩展域编码类型为空";
	
	public static final String SELF_EXT_ENCODING_UNSUP = EXTENSION + "01";
	public static final String SELF_EXT_ENCODING_UNSUP_DES = "自定义扩展域编码类型不支持";
	
	public static final String EXT_ENCODING_CRLNUMBER_NULL = EXTENSION + "02";
	public static final String EXT_ENCODING_CRLNUMBER_NULL_DES = "CRLNUMBER数据为空";
	
	public static final String EXT_ENCODING_DATA_NULL = EXTENSION + "03";
	public static final String EXT_ENCODING_DATA_NULL_DES = "扩展域的数据项为空";
	
	public static final String EXT_ENCODING_DATATYPE_NOT = EXTENSION + "04";
	public static final String EXT_ENCODING_DATATYPE_NOT_DES = "扩展域的数据类型在该方法中不支持";
	
	public static final String EXT_ENCODE_GENERALNAMES_ERR = EXTENSION + "05";
	public static final String EXT_ENCODE_GENERALNAMES_ERR_DES = "GeneralNames编码时出错";
	
	public static final String CONSTRUCT_KEY_USAGE_ERR = EXTENSION + "07";
	public static final String CONSTRUCT_KEY_USAGE_ERR_DES = "构造密钥用法扩展域对象失败";
	
	public static final String CONSTRUCT_INSURANCE_NUMBER_ERR = EXTENSION + "08";
	public static final String CONSTRUCT_INSURANCE_NUMBER_ERR_DES = "构造个人社会保险号扩展域对象失败";
	
	public static final String CONSTRUCT_ICREGISTRATION_NUMBER_ERR = EXTENSION + "09";
	public static final String CONSTRUCT_ICREGISTRATION_NUMBER_ERR_DES = "构造企业工商注册号扩展域对象失败";
	
	public static final String CONSTRUCT_ORGANIZATION_CODE_ERR = EXTENSION + "10";
	public static final String CONSTRUCT_ORGANIZATION_CODE_ERR_DES = "构造企业组织机构代码扩展域对象失败";
	
	public static final String CONSTRUCT_TAXATION_NUMBER_ERR = EXTENSION + "11";
	public static final String CONSTRUCT_TAXATION_NUMBER_ERR_DES = "构造企业税号扩展域对象失败";
	
	public static final String CONSTRUCT_IDENTIFY_CODE_ERR = EXTENSION + "12";
	public static final String CONSTRUCT_IDENTIFY_CODE_ERR_DES = "构造个人身份标识码扩展域对象失败";
	
	/**
	 * "850513". Items 13, 24 and 25 each name one empty input when building a self-defined
	 * extension: the OID, the encoding type and the value.
	 */
	public static final String CONSTRUCT_SELFDEF_EXTENSION_OIDERR = EXTENSION + "13";
	public static final String CONSTRUCT_SELFDEF_EXTENSION_OIDERR_DES = "构造自定义扩展域失败，扩展域OID不能为空";
	
	public static final String CONSTRUCT_SUBJECT_KEY_IDENTIFIER_ERR = EXTENSION + "14";
	public static final String CONSTRUCT_SUBJECT_KEY_IDENTIFIER_ERR_DES = "构造主题密钥标识符扩展域对象失败";
	
	public static final String CONSTRUCT_CERTIFICATE_POLICIES_ERR = EXTENSION + "15";
	public static final String CONSTRUCT_CERTIFICATE_POLICIES_ERR_DES = "构造证书策略扩展域对象失败";
	
	public static final String CONSTRUCT_BASIC_CONSTRAINTS_ERR = EXTENSION + "16";
	public static final String CONSTRUCT_BASIC_CONSTRAINTS_ERR_DES = "构造基本限制扩展域对象失败";
	
	public static final String CONSTRUCT_POLICY_CONSTRAINTS_ERR = EXTENSION + "17";
	public static final String CONSTRUCT_POLICY_CONSTRAINTS_ERR_DES = "构造策略限制扩展域对象失败";
	
	public static final String CONSTRUCT_POLICY_MAPPINGS_ERR = EXTENSION + "18";
	public static final String CONSTRUCT_POLICY_MAPPINGS_ERR_DES = "构造策略映射扩展域对象失败";
	
	public static final String CONSTRUCT_EXTENDED_KEY_USAGE_ERR = EXTENSION + "19";
	public static final String CONSTRUCT_EXTENDED_KEY_USAGE_ERR_DES = "构造增强密钥用法扩展域对象失败";
	
	public static final String CONSTRUCT_NAME_CONSTRAINTS_ERR = EXTENSION + "20";
	public static final String CONSTRUCT_NAME_CONSTRAINTS_ERR_DES = "构造名称限制扩展域对象失败";
	
	public static final String CONSTRUCT_CRL_DIST_POINT_ERR = EXTENSION + "21";
	public static final String CONSTRUCT_CRL_DIST_POINT_ERR_DES = "构造CRL分布点扩展域对象失败";
	
	public static final String CONSTRUCT_SUBJECT_ALT_NAME_ERR = EXTENSION + "22";
	public static final String CONSTRUCT_SUBJECT_ALT_NAME_ERR_DES = "构造主题替换名扩展域对象失败";
	
	public static final String CONSTRUCT_ISSUER_ALTERNATIVE_NAMES_ERR = EXTENSION + "23";
	public static final String CONSTRUCT_ISSUER_ALTERNATIVE_NAMES_ERR_DES = "构造颁发者备用名扩展域对象失败";
	
	public static final String CONSTRUCT_SELFDEF_EXTENSION_STRINGERR = EXTENSION + "24";
	public static final String CONSTRUCT_SELFDEF_EXTENSION_STRINGERR_DES = "构造自定义扩展域失败,编码类型不能为空";
	
	public static final String CONSTRUCT_SELFDEF_EXTENSION_EXTENSIONERR = EXTENSION + "25";
	public static final String CONSTRUCT_SELFDEF_EXTENSION_EXTENSIONERR_DES = "构造自定义扩展域失败,扩展域值不能为空";
	
	public static final String CONSTRUCT_SELFDEF_EXTENSION_ERR = EXTENSION + "26";
	/**
	 * This description text starts with the group prefix "8505". getMessage therefore renders it
	 * as "错误码：850526  错误信息：8505构造自定义扩展域失败".
	 */
	public static final String CONSTRUCT_SELFDEF_EXTENSION_ERR_DES = "8505构造自定义扩展域失败";
	
	public static final String CONSTRUCT_AUTHORITY_KEY_IDENTIFIER_ERR = EXTENSION + "27";
	public static final String CONSTRUCT_AUTHORITY_KEY_IDENTIFIER_ERR_DES = "解析机构密钥标识符扩展域对象失败";
	
	public static final String CONSTRUCT_AUTHORITY_INFOMATION_ACCESS_ERR = EXTENSION + "28";
	public static final String CONSTRUCT_AUTHORITY_INFOMATION_ACCESS_ERR_DES = "解析机构信息访问控制扩展域对象失败";
	
	//PKCS10\PKCS7
	public static final String PKCS = PKI_MODULE + "06";
	
	/**
	 * PKCS group codes begin at "8506" + "00" = "850600". The group covers P7B chains, P10
	 * requests, PKCS7 signed and enveloped data, and P12 files.
	 */
	public static final String GEN_P7B_ERR = PKCS + "00";
	public static final String GEN_P7B_ERR_DES = "产生P7B证书链结构失败";

	public static final String PARSE_P7B_ERR = PKCS + "01";
	public static final String PARSE_P7B_ERR_DES = "解析P7B证书链结构失败";
	/**
	 * An extra description with no code. It gives a more specific reason to use with
	 * PARSE_P7B_ERR, where the chain's type does not match.
	 */
	public static final String PARSE_P7B_ERR_FORMAT_DES = "证书链类型不匹配";
	
	public static final String GEN_P10_ERR = PKCS + "02";
	public static final String GEN_P10_ERR_DES = "产生P10申请书失败";
	/**
	 * These three descriptions share GEN_P10_ERR ("850602") as their code. Each names one required
	 * input (subject, public key, signing private key) that must not be empty.
	 */
	public static final String GEN_P10_NO_SUBJECT_DES = "主题信息必须不为空";
	public static final String GEN_P10_NO_PUBKEY_DES = "公钥必须不为空";
	public static final String GEN_P10_NO_SIGNKEY_DES = "签名私钥必须不为空";

	public static final String PARSE_P10_ERR = PKCS + "03";
	public static final String PARSE_P10_ERR_DES = "解析P10申请书失败";
	/**
	 * PARSE_P10_ERR_VERIFY_SIG_DES and PARSE_P10_ERR_ATTRI_ID are both description texts for
	 * PARSE_P10_ERR ("850603"), even though the second name lacks the _DES suffix.
	 */
	public static final String PARSE_P10_ERR_VERIFY_SIG_DES = "签名验证失败";
	public static final String PARSE_P10_ERR_ATTRI_ID = "错误的属性类型";
	
	public static final String PARSE_P7_SIGNEDDATA_ERR = PKCS + "04";
	public static final String PARSE_P7_SIGNEDDATA_ERR_DES = "解析PKCS7签名数据包失败";
	/**
	 * A second description for PARSE_P7_SIGNEDDATA_ERR ("850604"), used when verification fails
	 * rather than parsing.
	 */
	public static final String VERIFY_P7_SIGNEDDATA_ERR_DES = "验证PKCS7签名失败";
	
	/**
	 * The suffix here has three characters, so the value is "8506" + "204" = "8506204", seven
	 * characters long. Its descriptions are the SM2 counterparts of the PKCS7 signed-data texts
	 * above.
	 */
	public static final String PARSE_SM2_SIGNEDDATA_ERR = PKCS + "204";
	public static final String PARSE_SM2_SIGNEDDATA_ERR_DES = "解析SM2签名数据包失败";
	public static final String VERIFY_SM2_SIGNEDDATA_ERR_DES = "验证SM2签名失败";
	
	public static final String LOAD_P12_ERR = PKCS + "05";
	public static final String LOAD_P12_ERR_DES = "载入P12对象错误";

	public static final String DECRYPT_P12_ERR = PKCS + "06";
	/**
	 * The text tells the user to re-check the decryption password. It pairs with DECRYPT_P12_ERR
	 * ("850606").
	 */
	public static final String DECRYPT_P12_ERR_DES = "解析P12失败，请重新确认解密口令";
	
	public static final String P12_GETPRVKEY_ERR = PKCS + "07";
	public static final String P12_GETPRVKEY_ERR_DES = "获取P12私钥失败";
	
	public static final String P12_GETPUBCERT_ERR = PKCS + "08";
	public static final String P12_GETPUBCERT_ERR_DES = "获取P12公钥证书失败";

	public static final String P12_GENERATE_ERR = PKCS + "09";
	public static final String P12_GENERATE_ERR_DES = "产生PKCS12结构失败";
	
	public static final String UNSUPPORT_ENCRYPT_MECH_ERR = PKCS + "10";
	public static final String UNSUPPORT_ENCRYPT_MECH_ERR_DES = "产生加密数据，加密机制不支持";
	
	public static final String NULL_CBC_PARAM_ERR = PKCS + "11";
	public static final String NULL_CBC_PARAM_ERR_DES = "产生加密数据，加密机制中的CBC参数为空";
	
	public static final String UNSUPPORT_KEY_TYPE_ERR = PKCS + "12";
	public static final String UNSUPPORT_KEY_TYPE_ERR_DES = "产生PKCS8加密私钥信息，私钥类型不支持";
	
	public static final String UNSUPPORT_DECRYPT_ALG_ERR = PKCS + "13";
	public static final String UNSUPPORT_DECRYPT_ALG_ERR_DES = "解析PKCS8加密私钥信息，加密算法不支持";
	
	public static final String PARSE_P7_GENERATESIGNEDDATA_ERR = PKCS + "14";
	public static final String PARSE_P7_GENERATESIGNEDDATA_ERR_DES = "产生签名数据包失败";
	
	public static final String NULL_ENCRYPT_CERTS_ERR = PKCS + "15";
	public static final String NULL_ENCRYPT_CERTS_ERR_DES = "产生签名数据，证书集合为空";
	
	public static final String UNSUPPORT_ENCRYPT_TYPE_ERR = PKCS + "16";
	public static final String UNSUPPORT_ENCRYPT_TYPE_ERR_DES = "解析加密数据,数据类型不是加密数据";
	
	public static final String NULL_ENCRYPT_CONTENT_ERR = PKCS + "16";
	public static final String NULL_ENCRYPT_CONTENT_ERR_DES = "解析加密数据,数据内容为空";
	
	public static final String NULL_PBE_PARAM_ERR = PKCS + "17";
	public static final String NULL_PBE_PARAM_ERR_DES = "产生PKCS7加密数据，加密机制中的PBE参数为空";
	
	public static final String PARSE_P7_ENCRYPTDATA_ERR = PKCS + "18";
	public static final String PARSE_P7_ENCRYPTDATA_ERR_DES = "解析加密数据包失败";
	
	public static final String NULL_P7_RECIPIENTCERT_ERR = PKCS + "19";
	public static final String NULL_P7_RECIPIENTCERT_ERR_DES = "产生数字信封数据，接收者证书为空";
	
	public static final String FAIL_P7_GENERATEKEY_ERR = PKCS + "20";
	public static final String FAIL_P7_GENERATEKEY_ERR_DES = "产生数字信封数据，产生会话密钥失败";
	
	public static final String UNSUPPORT_ENCRYPT_ALG_ERR = PKCS + "21";
	public static final String UNSUPPORT_ENCRYPT_ALG_ERR_DES = "产生数字信封数据,加密算法不支持";
	
	public static final String NULL_P7_ENVELOP_CBC_ERR = PKCS + "22";
	public static final String NULL_P7_ENVELOP_CBC_ERR_DES = "产生数字信封数据，CBC参数为空";
	
	public static final String FAIL_P7_ENVELOP_GENERATE_ERR = PKCS + "23";
	public static final String FAIL_P7_ENVELOP_GENERATE_ERR_DES = "产生数字信封数据失败";
	
	public static final String FAIL_P7_ENVELOP_PARSE_ERR = PKCS + "24";
	public static final String FAIL_P7_ENVELOP_PARSE_ERR_DES = "解析数字信封数据失败";
	
	public static final String NULL_P7_ENVELOP_PARSE_ERR = PKCS + "25";
	public static final String NULL_P7_ENVELOP_PARSE_ERR_DES = "待解析数字信封数据为空";
	
	public static final String NULL_P7_SIGNANDENVELOP_CERT_ERR = PKCS + "26";
	public static final String NULL_P7_SIGNANDENVELOP_CERT_ERR_DES = "产生签名数字信封数据的证书为空";
	
	/**
	 * A description with no code of its own. It is the parsing-side counterpart of
	 * NULL_P7_SIGNANDENVELOP_CERT_ERR_DES.
	 */
	public static final String NULL_P7_SIGNANDENVELOP_CERT_PARSER_ERR_DES = "解析签名数字信封数据的证书为空";
	
	public static final String FAIL_P7_SIGNANDENVELOP_PARSE_ERR = PKCS + "27";
	public static final String FAIL_P7_SIGNANDENVELOP_PARSE_ERR_DES = "解析签名数字信封数据失败";
	
	public static final String FAIL_P7_SIGNANDENVELOP_GENERATE_ERR = PKCS + "28";
	public static final String FAIL_P7_SIGNANDENVELOP_GENERATE_ERR_DES = "产生签名数字信封数据失败";
	
	public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR = PKCS + "29";
	public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES = "产生签名数字信封数据,算法不支持";
	
	/**
	 * Like the previous code-less description, this one is the parsing-side counterpart of
	 * UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR ("850629").
	 */
	public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_PARSER_ERR_DES = "解析签名数字信封数据,算法不支持";
	
	public static final String NULL_P7_SIGNANDENVELOP_DATA_ERR = PKCS + "30";
	public static final String NULL_P7_SIGNANDENVELOP_DATA_ERR_DES = "解析签名数字信封数据为空";
	
	public static final String NOT_SIGNED_DATA_TYPE_ERR = PKCS + "31";
	public static final String NOT_SIGNED_DATA_TYPE_ERR_DES = "数据类型不是签名数据";
	
	public static final String NOT_ENVELOPED_DATA_TYPE_ERR = PKCS + "32";
	public static final String NOT_ENVELOPED_DATA_TYPE_ERR_DES = "数据类型不是数字信封";
	
	public static final String NOT_SIGN_ENV_DATA_TYPE_ERR = PKCS + "33";
	public static final String NOT_SIGN_ENV_DATA_TYPE_ERR_DES = "数据类型不是签名数字信封";
	
	public static final String ENVELOP_CERTIFICATE_NOT_MATCH_ERR = PKCS + "34";
	public static final String ENVELOP_CERTIFICATE_NOT_MATCH_ERR_DES = "使用的私钥证书和封装数字信封的公钥证书不匹配";
	
	public static final String SIGNEDDATA_CERTIFICATE_NOT_MATCH_ERR = PKCS + "35";
	public static final String SIGNEDDATA_CERTIFICATE_NOT_MATCH_ERR_DES = "使用的公钥证书和签名者的私钥证书不匹配";
	
	/**
	 * A code-less description for an unsupported algorithm found while parsing signed data.
	 */
	public static final String UNSUPPORT_SIGNED_ALG_SIGNANDENVELOP_ERR_DES = "解析数字签名数据,算法不支持";
	
	public static final String SIGNEDANDENVELOP_CERTIFICATE_NOT_MATCH_ERR = PKCS + "36";
	public static final String SIGNEDANDENVELOP_CERTIFICATE_NOT_MATCH_ERR_DES = "使用的私钥证书和封装带签名的数字信封的公钥证书不匹配";
	
	/**
	 * Items 37 to 43 cover signed-and-enveloped data in the Crypto API form, both when parsing and
	 * when generating.
	 */
	public static final String FAIL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR = PKCS + "37";
	public static final String FAIL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR_DES = "解析Crypto API的签名数字信封数据失败";
	
	public static final String NULL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR = PKCS + "38";
	public static final String NULL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR_DES = "待解析的Crypto API签名数字信封数据中,加密信息为空";
	
	public static final String CRYPTO_API_SIGNED_AND_ENVELOP_CERTIFICATE_NOT_MATCH_ERR = PKCS + "39";
	public static final String CRYPTO_API_SIGNED_AND_ENVELOP_CERTIFICATE_NOT_MATCH_ERR_DES = "待解析的Crypto API签名数字信封数据中,接收者证书不匹配";
	
	public static final String CRYPTO_API_SIGNED_AND_ENVELOP_UNSUPPORT_ENCRYPT_ALG_ERR = PKCS + "40";
	public static final String CRYPTO_API_SIGNED_AND_ENVELOP_UNSUPPORT_ENCRYPT_ALG_ERR_DES = "解析的Crypto API签名数字信封数据,加密算法不支持";
	
	public static final String CRYPTO_API_SIGNED_AND_ENVELOP_VERIFY_SIGN_ERR = PKCS +"41";
	public static final String CRYPTO_API_SIGNED_AND_ENVELOP_VERIFY_SIGN_ERR_DES = "解析的Crypto API签名数字信封数据,签名验证失败";
	
	public static final String GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR = PKCS + "42";
	public static final String GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES = "产生Crypto API形式的签名数字信封数据失败";
	
	public static final String GEN_CRYPTO_API_SIGNED_AND_ENVELOP_NULL_RECIPIENTCERT_ERR = PKCS + "43";
	public static final String GEN_CRYPTO_API_SIGNED_AND_ENVELOP_NULL_RECIPIENTCERT_ERR_DES = "产生Crypto API形式的签名数字信封数据，接收者证书为空";
	
	public static final String LOAD_CMS_ENVELOP_ERR = PKCS + "44";
	public static final String LOAD_CMS_ENVELOP_ERR_DES = "加载数字信封数据失败";
	
	public static final String PARSER_CMS_ENVELOP_ERR = PKCS + "45";
	public static final String PARSER_CMS_ENVELOP_ERR_DES = "解析数字信封中的明文失败";
	
	public static final String PARSER_CMS_ENVELOP_NULL_SRC_ERR = PKCS + "46";
	public static final String PARSER_CMS_ENVELOP_NULL_SRC_ERR_DES = "解析数字信封中的明文失败，没有待解析的明文";
	
	/**
	 * "850647". Items 47 and 48 cover co-signing when either the plaintext or the earlier
	 * signature data has not been supplied.
	 */
	public static final String RE_SIGN_NULL_SRC_ERR = PKCS + "47";
	public static final String RE_SIGN_NULL_SRC_ERR_DES = "复签签名时，没有待签名的明文";
	
	public static final String RE_SIGN_NULL_SIGN_ERR = PKCS + "48";
	public static final String RE_SIGN_NULL_SIGN_ERR_DES = "复签签名时，没有加载先前的签名数据";
	
	public static final String VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR = PKCS + "49";
	public static final String VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR_DES = "验证签名时，签名数据中缺少签名者证书";
	
	public static final String VERIFY_P7_SIGNEDDATA_READ_SRC_ERR = PKCS + "50";
	public static final String VERIFY_P7_SIGNEDDATA_READ_SRC_ERR_DES = "验证签名时，读取原文失败";
	
	public static final String GEN_RECIPIENT_ERR = PKCS + "51";
	public static final String GEN_RECIPIENT_ERR_DES = "产生数字信封接收者失败";
	
	/**
	 * "850652". The text says the digest does not match the signature algorithm in the signed
	 * data.
	 */
	public static final String HASH_ALG_NOTMATCH_ERR = PKCS + "52";
	public static final String HASH_ALG_NOTMATCH_ERR_DES = "文摘值与签名数据中的签名算法不匹配";
	
	public static final String GEN_SIGN_PRIKEY_TYPE_ERR = PKCS + "53";
	public static final String GEN_SIGN_PRIKEY_TYPE_ERR_DES = "产生签名数据时私钥类型不支持";
	
	/**
	 * Certificate-pair group prefix: "85" + "07" = "8507", so CERT_PAIR_BYTES_ERR is "850700".
	 */
	public static final String CERT_PAIR = PKI_MODULE + "07";
	
	public static final String CERT_PAIR_BYTES_ERR = CERT_PAIR + "00";
	public static final String CERT_PAIR_BYTES_ERR_DES = "证书对转换byte[]失败";
	
	public static final String INIT_CERT_PAIR_ERR = CERT_PAIR + "01";
	public static final String INIT_CERT_PAIR_ERR_DES = "初始化证书对失败";
	
	/**
	 * OCSP group prefix "8508". Its items run from "850800" to "850822" and cover building,
	 * encoding, signing and verifying requests and responses.
	 */
	public static final String OCSP = PKI_MODULE + "08";
	
	public static final String GEN_OCSP_REQLIST_ERR = OCSP + "00";
	public static final String GEN_OCSP_REQLIST_ERR_DES = "构造请求列表失败";
	
	public static final String INIT_OCSP_REQ_ERR = OCSP + "01";
	public static final String INIT_OCSP_REQ_ERR_DES = "解析OCSP请求时构造请求失败";
	
	public static final String GET_CERT_FROM_REQ_ERR = OCSP + "02";
	public static final String GET_CERT_FROM_REQ_ERR_DES = "从OCSP请求中获得证书失败";
	
	public static final String VERIFY_OCSP_REQ_SIGN_ERR = OCSP + "03";
	public static final String VERIFY_OCSP_REQ_SIGN_ERR_DES = "验证OCSP请求的签名失败";
	
	public static final String GET_OCSP_REQ_ENCODE_ERR = OCSP + "04";
	public static final String GET_OCSP_REQ_ENCODE_ERR_DES = "获得OCSP请求的编码失败";
	
	public static final String GET_BASIC_OCSP_RESP_ENCODE_ERR = OCSP + "05";
	public static final String GET_BASIC_OCSP_RESP_ENCODE_ERR_DES = "获得基本OCSP响应的编码失败";
	
	public static final String VERIFY_OCSP_RESP_SIGN_ERR = OCSP + "06";
	public static final String VERIFY_OCSP_RESP_SIGN_ERR_DES = "验证OCSP响应的签名失败";
	
	public static final String GET_CERT_FROM_RESP_ERR = OCSP + "07";
	public static final String GET_CERT_FROM_RESP_ERR_DES = "从OCSP响应中获得证书失败";
	
	public static final String SIGN_RESP_ERR = OCSP + "08";
	public static final String SIGN_RESP_ERR_DES = "对响应数据签名失败";
	
	public static final String GEN_OCSP_RESPLIST_ERR = OCSP + "09";
	public static final String GEN_OCSP_RESPLIST_ERR_DES = "构造响应列表失败";
	
	/**
	 * "850810". Items 10 and 11 cover building the certificate ID in a request and the responder
	 * ID in a response.
	 */
	public static final String GEN_CERT_ID_ERR = OCSP + "10";
	public static final String GEN_CERT_ID_ERR_DES = "构造状态查询请求中的证书ID失败";
	
	public static final String GEN_RESP_ID_ERR = OCSP + "11";
	public static final String GEN_RESP_ID_ERR_DES = "构造状态查询响应中的响应者ID失败";
	
	public static final String GEN_OCSP_TBSREQ_ERR = OCSP + "12";
	public static final String GEN_OCSP_TBSREQ_ERR_DES = "OCSP TBSReq编码失败";
	
	public static final String GET_OCSP_RESP_ENCODE_ERR = OCSP + "13";
	public static final String GET_OCSP_RESP_ENCODE_ERR_DES = "获得OCSP响应的编码失败";
	
	public static final String GET_BASIC_OCSP_RESP_FROM_RESP_ERR = OCSP + "14";
	public static final String GET_BASIC_OCSP_RESP_FROM_RESP_ERR_DES = "从证书状态查询响应中,获得基本响应失败";
	
	public static final String GET_TBS_ResponseData_ERR = OCSP + "15";
	public static final String GET_TBS_ResponseData_ERR_DES = "获得TBCResponseData失败";
	
	public static final String GET_PRODUCEDAT_ERR = OCSP + "16";
	public static final String GET_PRODUCEDAT_ERR_DES = "获得ProducedAt失败";
	
	public static final String GET_TBSRequest_ERR = OCSP + "17";
	public static final String GET_TBSRequest_ERR_DES = "获得TBSRequest失败";
	
	public static final String GET_EXT_VALUE_ERR = OCSP + "18";
	public static final String GET_EXT_VALUE_ERR_DES = "获得OCSP扩展值失败";
	
	public static final String INIT_OCSP_RESP_ERR = OCSP + "19";
	public static final String INIT_OCSP_RESP_ERR_DES = "构造OCSP Resp失败";
	
	/**
	 * Items 20–22 cover reading the revocation time, this-update time and next-update time out of
	 * a response.
	 */
	public static final String GET_REVOKE_TIME_ERR = OCSP + "20";
	public static final String GET_REVOKE_TIME_ERR_DES = "获得注销时间失败";
	
	public static final String GET_THIS_UPDATE_ERR = OCSP + "21";
	public static final String GET_THIS_UPDATE_ERR_DES = "获得本次更新失败";
	
	public static final String GET_NEXT_UPDATE_ERR = OCSP + "22";
	public static final String GET_NEXT_UPDATE_ERR_DES = "获得下次更新失败";
	
	/**
	 * The tool-level groups from here down are written as whole four-digit literals rather than
	 * being built from PKI_MODULE. Changing PKI_MODULE would change the core codes above but leave
	 * every tools_ code unchanged.
	 */
	public static final String tools_EncryptUtil = "8510";
	/**
	 * "8510" + "00" = "851000". In each tool group, items 00 and up report missing or invalid
	 * parameters, and items 10 and up report failed operations.
	 */
	public static final String tools_EncryptUtil_parameter_missing = tools_EncryptUtil+ "00";
	public static final String tools_EncryptUtil_parameter_missing_description = "加密工具包存在必要参数";
	public static final String tools_EncryptUtil_parameter_invalid = tools_EncryptUtil + "01";
	public static final String tools_EncryptUtil_parameter_invalid_description = "加密工具包存在无效参数";
	public static final String tools_EncryptUtil_parameter_mechanism_invalid = tools_EncryptUtil + "02";
	public static final String tools_EncryptUtil_parameter_mechanism_invalid_description = "加密工具包存在无效机制";
	public static final String tools_EncryptUtil_parameter_key_invalid = tools_EncryptUtil + "03";
	/**
	 * "851003". The text requires the message-key parameter to be 64 hexadecimal characters, which
	 * encodes 32 bytes.
	 */
	public static final String tools_EncryptUtil_parameter_key_invalid_description = "加密工具包消息密钥参数要求64个十六进制字符";
	
	/**
	 * Data operations use 10 and 11 ("851010", "851011"). File operations use 20 and 21.
	 */
	public static final String tools_EncryptUtil_data_encrypt_failure = tools_EncryptUtil + "10";
	public static final String tools_EncryptUtil_data_encrypt_failure_description = "加密工具包消息加密失败";
	public static final String tools_EncryptUtil_data_decrypt_failure = tools_EncryptUtil + "11";
	public static final String tools_EncryptUtil_data_decrypt_failure_description = "加密工具包消息解密失败";
	public static final String tools_EncryptUtil_file_encrypt_failure = tools_EncryptUtil + "20";
	public static final String tools_EncryptUtil_file_encrypt_failure_description = "加密工具包文件加密失败";
	public static final String tools_EncryptUtil_file_decrypt_failure = tools_EncryptUtil + "21";
	public static final String tools_EncryptUtil_file_decrypt_failure_description = "加密工具包文件解密失败";
	
	/*证书工具包*/
	public static final String tools_CertUtil = "8511";
	/**
	 * Certificate-tool codes start at "851100". Items 10–14 cover SM2, PFX, JKS and P7B files, and
	 * 20–21 cover extensions and general file handling.
	 */
	public static final String tools_CertUtil_parameter_missing = tools_CertUtil + "00";
	public static final String tools_CertUtil_parameter_missing_description = "证书工具包存在必要参数";
	public static final String tools_CertUtil_parameter_invalid = tools_CertUtil + "01";
	public static final String tools_CertUtil_parameter_invalid_description = "证书工具包存在无效参数";
	
	public static final String tools_CertUtil_operantion_sm2_failure = tools_CertUtil + "10";
	public static final String tools_CertUtil_operantion_sm2_failure_description = "证书工具包SM2文件操作失败";
	public static final String tools_CertUtil_operantion_pfx_failure = tools_CertUtil + "11";
	public static final String tools_CertUtil_operantion_pfx_failure_description = "证书工具包PFX文件操作失败";
	public static final String tools_CertUtil_operantion_jks_failure = tools_CertUtil + "12";
	public static final String tools_CertUtil_operantion_jks_failure_description = "证书工具包JKS文件操作失败";
	/**
	 * "851113". This code is reported when a JKS operation is given no alias.
	 */
	public static final String tools_CertUtil_operantion_jks_alias_none = tools_CertUtil + "13";
	public static final String tools_CertUtil_operantion_jks_alias_none_description = "证书工具包JKS文件没有指定别名";
	public static final String tools_CertUtil_operantion_p7b_failure = tools_CertUtil + "14";
	public static final String tools_CertUtil_operantion_p7b_failure_description = "证书工具包P7B文件操作失败";
	
	public static final String tools_CertUtil_operantion_extension_failure = tools_CertUtil + "20";
	public static final String tools_CertUtil_operantion_extension_failure_description = "证书工具包证书扩展信息操作失败";
	public static final String tools_CertUtil_operantion_file_failure = tools_CertUtil + "21";
	public static final String tools_CertUtil_operantion_file_failure_description = "证书工具包文件操作失败";
	
	/*数字信封工具包*/
	public static final String tools_EnvelopeUtil = "8512";
	/**
	 * Envelope-tool codes start at "851200". Items 21–25 break down a failure to open an envelope
	 * by the missing or unsupported part.
	 */
	public static final String tools_EnvelopeUtil_parameter_missing = tools_EnvelopeUtil + "00";
	public static final String tools_EnvelopeUtil_parameter_missing_description = "数字信封工具包存在必要参数";
	public static final String tools_EnvelopeUtil_parameter_invalid = tools_EnvelopeUtil + "01";
	public static final String tools_EnvelopeUtil_parameter_invalid_description = "数字信封工具包存在无效参数";
	
	public static final String tools_EnvelopeUtil_envelope_package_failure = tools_EnvelopeUtil + "10";
	public static final String tools_EnvelopeUtil_envelope_package_failure_description = "数字信封工具包创建数字信封失败";
	
	public static final String tools_EnvelopeUtil_envelope_open_failure = tools_EnvelopeUtil + "11";
	public static final String tools_EnvelopeUtil_envelope_open_failure_description = "数字信封工具包创建数字信封失败";
	public static final String tools_EnvelopeUtil_envelope_sign_failure = tools_EnvelopeUtil + "12";
	public static final String tools_EnvelopeUtil_envelope_sign_failure_description = "数字信封工具包创建数字签名失败";
	public static final String tools_EnvelopeUtil_envelope_sign_invalid = tools_EnvelopeUtil + "13";
	public static final String ttools_EnvelopeUtil_envelope_sign_invalid_description = "数字信封工具包存在无效数字签名失";
	public static final String tools_EnvelopeUtil_envelope_verify_failure = tools_EnvelopeUtil + "14";
	public static final String ttools_EnvelopeUtil_envelope_verify_failure_description = "数字信封工具包校验数字签名失败";
	public static final String tools_EnvelopeUtil_envelope_file_invalid = tools_EnvelopeUtil + "20";
	public static final String tools_EnvelopeUtil_envelope_file_invalid_description = "数字信封工具包存在无效的文件";
	

	public static final String tools_EnvelopeUtil_envelope_open_failure_missing_receivers = tools_EnvelopeUtil + "21";
	public static final String tools_EnvelopeUtil_envelope_open_failure_missing_receivers_description = "数字信封工具包没有接收者信息";
	public static final String tools_EnvelopeUtil_envelope_open_failure_missing_key = tools_EnvelopeUtil + "22";
	public static final String tools_EnvelopeUtil_envelope_open_failure_missing_key_description = "数字信封工具包没有接收者密钥信息";
	public static final String tools_EnvelopeUtil_envelope_open_failure_missing_algorithm = tools_EnvelopeUtil + "23";
	public static final String tools_EnvelopeUtil_envelope_open_failure_missing_algorithm_description = "数字信封工具包没有接收者算法信息";
	/**
	 * "851224". Here the receiver information was present, but recovering the decryption key from
	 * it failed.
	 */
	public static final String tools_EnvelopeUtil_envelope_open_failure_missing_key_decrypt = tools_EnvelopeUtil + "24";
	public static final String tools_EnvelopeUtil_envelope_open_failure_missing_key_decrypt_description = "数字信封工具包恢复解密密钥失败";
	
	public static final String tools_EnvelopeUtil_envelope_open_failure_algorithm_not_support = tools_EnvelopeUtil + "25";
	public static final String tools_EnvelopeUtil_envelope_open_failure_algorithm_not_support_description = "数字信封工具包解密算法不支持";
	
	
	/**
	 * Hash-tool group "8513". Its codes are "851300" and "851301", and the two description texts
	 * begin with a space character.
	 */
	public static final String tools_HashUtill = "8513";
	public static final String tools_HashUtil_parameter_missing = tools_HashUtill + "00";
	public static final String tools_HashUtil_parameter_missing_description = " 散列工具包存在必要参数";
	public static final String tools_HashUtil_parameter_invalid = tools_HashUtill + "01";
	public static final String tools_HashUtil_parameter_invalid_description = " 散列工具包存在无效参数";
	
	/**
	 * Key-tool group "8514". Its items follow the certificate tool's layout (00, 01, 10–13, 21),
	 * but there is no item 14 or 20.
	 */
	public static final String tools_KeyUtil = "8514";
	public static final String tools_KeyUtil_parameter_missing = tools_KeyUtil + "00";
	public static final String tools_KeyUtil_parameter_missing_description = "密钥工具包存在必要参数";
	public static final String tools_KeyUtil_parameter_invalid = tools_KeyUtil + "01";
	public static final String tools_KeyUtil_parameter_invalid_description = "密钥工具包存在无效参数";
	
	public static final String tools_KeyUtil_operantion_sm2_failure = tools_KeyUtil + "10";
	public static final String tools_KeyUtil_operantion_sm2_failure_description = "密钥工具包SM2文件操作失败";
	public static final String tools_KeyUtil_operantion_pfx_failure = tools_KeyUtil + "11";
	public static final String tools_KeyUtil_operantion_pfx_failure_description = "密钥工具包PFX文件操作失败";
	public static final String tools_KeyUtil_operantion_jks_failure = tools_KeyUtil + "12";
	public static final String tools_KeyUtil_operantion_jks_failure_description = "密钥工具包JKS文件操作失败";
	public static final String tools_KeyUtil_operantion_jks_alias_none = tools_KeyUtil + "13";
	public static final String tools_KeyUtil_operantion_jks_alias_none_description = "密钥工具包JKS文件没有指定别名";
	
	public static final String tools_KeyUtil_operantion_file_failure = tools_KeyUtil + "21";
	public static final String tools_KeyUtil_operantion_file_failure_description = "密钥工具包文件操作失败";
	
	/**
	 * Signature-tool group "8515". Item 02 is a timestamp parse failure. Items 10–11 cover
	 * signing, 20–21 cover verifying, and 30–32 cover an algorithm that does not match the hash,
	 * key or certificate.
	 */
	public static final String tools_SignatureUtil = "8515";
	public static final String tools_SignatureUtil_parameter_missing = tools_SignatureUtil + "00";
	public static final String tools_SignatureUtil_parameter_missing_description = "签名工具包存在必要参数";
	public static final String tools_SignatureUtil_parameter_invalid = tools_SignatureUtil + "01";
	public static final String tools_SignatureUtil_parameter_invalid_description = "签名工具包存在无效参数";
	public static final String tools_SignatureUtil_operation_failure_timestamp = tools_SignatureUtil + "02";
	public static final String tools_SignatureUtil_operation_failure_timestamp_description = "签名工具包解析时间戳失败";
	public static final String tools_SignatureUtil_operation_failure_signing = tools_SignatureUtil + "10";
	public static final String tools_SignatureUtil_operation_failure_signing_description = "签名工具包执行签名失败";
	public static final String tools_SignatureUtil_operation_failure_package = tools_SignatureUtil + "11";
	public static final String tools_SignatureUtil_operation_failure_package_description = "签名工具包执行签名时打包失败";
	public static final String tools_SignatureUtil_operation_failure_verify = tools_SignatureUtil + "20";
	public static final String tools_SignatureUtil_operation_failure_verify_description = "签名工具包执行校验失败";
	public static final String tools_SignatureUtil_operation_failure_unpackage = tools_SignatureUtil + "21";
	public static final String tools_SignatureUtil_operation_failure_unpackage_description = "签名工具包执行校验时解包失败";
	/**
	 * "851530". Items 30–32 are raised when the chosen signature algorithm conflicts with the
	 * supplied hash value, key or certificate.
	 */
	public static final String tools_SignatureUtil_match_failure_hash = tools_SignatureUtil + "30";
	public static final String tools_SignatureUtil_match_failure_hash_description = "签名工具包签名算法和散列值不匹配";
	public static final String tools_SignatureUtil_match_failure_key = tools_SignatureUtil + "31";
	public static final String tools_SignatureUtil_match_failure_key_description = "签名工具包签名算法和签名密钥/校验密钥不匹配";
	public static final String tools_SignatureUtil_match_failure_cert = tools_SignatureUtil + "32";
	public static final String tools_SignatureUtil_match_failure_cert_description = "签名工具包签名算法和签名证书/校验证书不匹配";

	/**
	 * Group "8516", with codes "851600", "851601" and "851610". Its description texts reuse the
	 * wording of the encryption tool's parameter and failure messages.
	 */
	public static final String tools_pbewithsm4 = "8516";
	public static final String tools_pbewithsm4_parameter_missing = tools_pbewithsm4 + "00";
	public static final String tools_pbewithsm4_parameter_missing_description = "加密工具包存在必要参数";
	public static final String tools_pbewithsm4_parameter_invalid = tools_pbewithsm4 + "01";
	public static final String tools_pbewithsm4_parameter_invalid_description = "加密工具包存在无效参数";
	public static final String tools_pbewithsm4_operation_failure = tools_pbewithsm4 + "10";
	public static final String tools_pbewithsm4_operation_failure_description = "加密工具包执行操作失败";

	/**
	 * Request-tool group "8517". Items 11–13 cover key-pair generation, building the request, and
	 * unpacking it.
	 */
	public static final String tools_P10RequestUtil = "8517";
	public static final String tools_P10RequestUtil_parameter_missing = tools_P10RequestUtil + "00";
	public static final String tools_P10RequestUtil_parameter_missing_description = "申请工具包存在必要参数";
	public static final String tools_P10RequestUtil_parameter_invalid = tools_P10RequestUtil + "01";
	public static final String tools_P10RequestUtil_parameter_invalid_description = "申请工具包存在无效参数";
	public static final String tools_P10RequestUtil_operation_failure = tools_P10RequestUtil + "10";
	public static final String tools_P10RequestUtil_operation_failure_description = "申请工具包执行操作失败";
	public static final String tools_P10RequestUtil_generate_keypair_failure = tools_P10RequestUtil + "11";
	public static final String tools_P10RequestUtil_generate_keypair_failure_description = "申请工具包产生密钥对失败";
	public static final String tools_P10RequestUtil_package_failure = tools_P10RequestUtil + "12";
	public static final String tools_P10RequestUtil_package_failure_description = "申请工具包构建申请文件失败";
	public static final String tools_P10RequestUtil_unpackage_failure = tools_P10RequestUtil + "13";
	public static final String tools_P10RequestUtil_unpackage_failure_description = "申请工具包构建申请文件失败";

	/**
	 * Group "8520", with codes "852001" and "852002". These two codes have no description
	 * constants here, so the thrower has to supply its own text.
	 */
	public static final String tools_ApplePay = "8520";
	public static final String tools_tools_ApplePay_verify = tools_ApplePay + "01";
	public static final String tools_tools_ApplePay_concatenated = tools_ApplePay + "02";

	/**
	 * Defaults to "851001" (tools_EncryptUtil_parameter_invalid). The constructors that take no
	 * code (no-argument, message only, cause only, message with cause) leave it at that value, so
	 * getErrCode and getMessage report 851001 for them.
	 */
	protected String errCode = tools_EncryptUtil_parameter_invalid;
	/**
	 * Only the constructors that take no message keep this default text. The message-taking
	 * constructors overwrite it with whatever they receive, including null.
	 */
	protected String errDesc = "error happens,please check the detail error message!";
	/**
	 * Holds the cause only when it is an Exception. An Error cause, a null cause or the cause-only
	 * constructor leave this null, although getCause still returns whatever was passed to super.
	 */
	protected Exception history = null;

	/**
	 * The Throwable detail message stays null. Because getMessage is overridden, callers still get
	 * text built from the default code and description.
	 */
	public PKIException() {
	}

	/**
	 * Stores message as the description but keeps the default code, so new PKIException("x",
	 * e).getMessage() returns "错误码：851001  错误信息：x".
	 */
	public PKIException(String message, Throwable cause) {
		super(message, cause);
		this.errDesc = message;
		// instanceof is false for null and for Error causes. In those cases history stays null and
		// toString does not append any cause text.
		if (cause instanceof Exception)
			this.history = ((Exception) cause);
	}

	/**
	 * Only errDesc is replaced. errCode keeps its "851001" default, and history stays null because
	 * no cause is given.
	 */
	public PKIException(String message) {
		super(message);
		this.errDesc = message;
	}

	/**
	 * Throwable(cause) sets the detail message from the cause when the cause is non-null. That
	 * message is never shown, because getMessage builds its own text from the default code and
	 * description, and history is not set here.
	 */
	public PKIException(Throwable cause) {
		super(cause);
	}

	/**
	 * The Throwable detail message becomes "code: desc". For example, (SIGN, SIGN_DES) gives
	 * "850205: 签名操作失败". That stored message is not returned by the overridden getMessage, which
	 * formats errCode and errDesc itself.
	 */
	public PKIException(String _errCode, String _errDesc) {
		super(_errCode + ": " + _errDesc);
		this.errCode = _errCode;
		this.errDesc = _errDesc;
	}

	/**
	 * Same as the two-argument form, but it also chains the cause. When the cause is an Exception,
	 * it is kept in history so that toString can append its text.
	 */
	public PKIException(String _errCode, String _errDesc, Throwable cause) {
		super(_errCode + ": " + _errDesc, cause);
		this.errCode = _errCode;
		this.errDesc = _errDesc;
		if (cause instanceof Exception)
			this.history = ((Exception) cause);
	}

	/**
	 * Returns the code given to the constructor, or "851001" for constructors that take no code.
	 */
	public String getErrCode() {
		return this.errCode;
	}

	/**
	 * May return null when a message constructor was given a null message.
	 */
	public String getErrDesc() {
		return this.errDesc;
	}

	/**
	 * Non-null only when an Exception cause was passed to one of the two constructors that take a
	 * cause together with a message or code.
	 */
	public Exception getHistory() {
		return this.history;
	}

	@Override
	public String toString() {
		StringBuffer exString = new StringBuffer();
		exString.append(this.errCode + ": ");
		// A null description leaves only "code: " in the output, with no trailing newline.
		if (this.errDesc != null) {
			exString.append(getErrDesc() + "\n");
		}
		// The cause's own toString follows on the next line, because the description was appended
		// with "\n". If the description was null, it follows directly after "code: " instead.
		if (this.history != null) {
			exString.append(this.history.toString());
		}
		return exString.toString();
	}

	@Override
	public String getMessage() {
		// The 4 is only the initial capacity. The buffer grows as the label, code and description
		// are appended.
		StringBuffer Msg = new StringBuffer(4);
		Msg.append("错误码：");
		Msg.append(this.errCode);
		Msg.append("  错误信息：");
		// StringBuffer.append writes "null" for a null String, so a null description shows up as
		// the word null here, whereas toString leaves it out.
		Msg.append(this.errDesc);

		return Msg.toString();
	}
}
