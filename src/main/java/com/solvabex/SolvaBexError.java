/*
 * Maps each int result code to a string from the app's resources through a single switch in
 * getErrorInfo. Each of the codes 0 to 9 has its own resource, and so does every negative
 * constant. XKR_UNKNOWN, and any value without a case label, gets the generic error text followed
 * by the code as eight hex digits and a closing bracket. Only success is read through
 * StringUtil.getStringRes; every other branch calls context.getString directly.
 */
package com.solvabex;

import android.content.Context;

import com.ralvalor.safeclient.R;
import com.ralvalor.safeclient.utils.StringUtil;

/**
 * Turns the int result codes passed through SolvaBex.getErrorMsg into localized messages. Zero is
 * success, 1 to 9 are positive codes with their own messages, and failures are negative.
 */
public class SolvaBexError {
    
    /**
     * Every constant except XKR_BASE is also a case label in getErrorInfo, so changing a value
     * changes which message a native result gets. Two labels with equal values would stop the
     * switch from compiling.
     */
    public final static int XKR_OK 						= 0x0;
    public final static int XKR_PWD_1 					= 0x1;
    public final static int XKR_PWD_2 					= 0x2;
    public final static int XKR_PWD_3 					= 0x3;
    public final static int XKR_PWD_4 					= 0x4;
    public final static int XKR_PWD_5 					= 0x5;
    public final static int XKR_PWD_6 					= 0x6;
    public final static int XKR_PWD_7 					= 0x7;
    public final static int XKR_PWD_8 					= 0x8;
    public final static int XKR_PWD_9 					= 0x9;
    /**
     * XKR_BASE has the same value 0 as XKR_OK, so it cannot also be a case label; a zero result
     * always gets the success text.
     */
    public final static int XKR_BASE 					= 0x0;
    
    /**
     * Failure codes count down from -1. Each has its own resource except -100, which shares the
     * generic text with unmatched codes.
     */
    public final static int XKR_NO_HANDLE 				= -1;
    public final static int XKR_IO_FAILED 				= -2;
    public final static int XKR_BACK_LENGTH 			= -3;
    public final static int XKR_BACK_DATA 				= -4;
    public final static int XKR_RESET_FAILED 			= -5;
    public final static int XKR_NO_ROLE 				= -6;
    public final static int XKR_DATAIN_SIZE 			= -7;
    public final static int XKR_OUTBUF_SIZE 			= -8;
    public final static int XKR_INVALID_PARA 			= -9;
    public final static int XKR_PASSWORD 				= -10;
    public final static int XKR_EEPROM_WRITE 			= -11;
    public final static int XKR_PARAMETER 				= -12;
    public final static int XKR_CMD_NOTMATCH_LINE 		= -13;
    public final static int XKR_CMD_NOTMATCH_FAT 		= -14;
    public final static int XKR_NO_POWER 				= -15;
    public final static int XKR_KEY_LOCKED 				= -16;
    /**
     * -17 has no constant, so a result of -17 reaches the default branch and reads as the generic
     * text, then ffffffef, then the closing bracket.
     */
    public final static int XKR_DATA_PARAMETER 			= -18;
    public final static int XKR_APP_LOCKED 				= -19;
    public final static int XKR_FILE_NOT_EXIST 			= -20;
    public final static int XKR_NO_FILE_SPACE 			= -21;
    public final static int XKR_NOT_GET_RANDOM 			= -22;
    public final static int XKR_FILE_EXIST 				= -23;
    public final static int XKR_FILE_CONTENT 			= -24;
    public final static int XKR_WRONG_STATE 			= -25;
    public final static int XKR_CARD_LOCKED 			= -26;
    public final static int XKR_WRONG_LE 				= -27;
    public final static int XKR_NO_THIS_CMD 			= -28;
    public final static int XKR_INVALID_DATA 			= -29;
    public final static int XKR_WRONG_MAC 				= -30;
    public final static int XKR_KEYFILE_NOT_EXIST 		= -31;
    public final static int XKR_KEY_NOT_EXIST 			= -32;
    public final static int XKR_WRONG_KEY_TYPE 			= -33;
    public final static int XKR_BAD_PUBKEY 				= -34;
    public final static int XKR_HASH_FAILED 			= -35;
    public final static int XKR_RSAPUBLIC_FAILED 		= -36;
    public final static int XKR_BAD_PRIKEY 				= -37;
    public final static int XKR_SIGN_CONFIRM			= -38;
    public final static int XKR_SIGN_CANCEL             = -39;
    public final static int XKR_CONDITION         		= -40;
    public final static int XKR_DECRYPT_FAIL         	= -41;
    public final static int XKR_NOT_FIND_DATA         	= -42;
    public final static int XKR_DGI_NOT_SUPPORT        	= -43;
    public final static int XKR_DATA_NOCORRENT         	= -44;
    public final static int XKR_EXAUTH_FAIL         	= -45;
    public final static int XKR_RSA_NOT_FIND         	= -46;
    public final static int XKR_TLOCK_FAILD         	= -47;
    public final static int XKR_TLOCK_TIMEOUT         	= -48;
    public final static int XKR_BAD_CERT         	    = -49;
    public final static int XKR_SIGN_VERIFY         	= -50;
    public final static int XKR_GETMOUNTPATH_FAILD      = -51;
 

    /**
     * Values from -52 through -94 have no constant, and neither do -96 or -99; any of them falls
     * to the default branch.
     */
    public final static int XKR_MALLOC_FALID        	= -95;

    public final static int XKR_NO_KEY        	        = -97;

    public final static int XKR_NOT_SUPPORT             =-98;


    /**
     * XKR_UNKNOWN is the lowest defined code. Its case builds the same string as the default
     * branch, for example the generic text, then ffffff9c, then the closing bracket.
     */
    public final static int XKR_UNKNOWN 				= -100;
    
    /**
     * Every branch except success calls context.getString, so a null context throws
     * NullPointerException for any nonzero code. With a valid context the result is never empty,
     * because the default branch covers every value that has no label.
     */
    public static final String getErrorInfo(Context context,int errorCode){
    	String result = "";
        // Case order has no effect on matching, because the switch jumps to the label equal to
        // errorCode. A new code can therefore go anywhere, as long as its value is not already a
        // label and it is given a break so it cannot run into the next case.
        switch(errorCode){
        case XKR_OK:
            // Success alone goes through StringUtil.getStringRes; what that helper returns for a
            // missing resource or a null context is decided inside it, not here.
            result = StringUtil.getStringRes(context, R.string.success);
            break;        
        case XKR_NO_HANDLE:
            // getString resolves the resource for the context's current configuration, so the same
            // code can produce different text under different locales.
            result = context.getString(R.string.xkr_no_handle);
            break;
        case XKR_IO_FAILED:
            result = context.getString(R.string.xkr_io_failed);
            break;
        case XKR_BACK_LENGTH:
            result = context.getString(R.string.xkr_back_length);
            break;
        case XKR_BACK_DATA:
            result = context.getString(R.string.xkr_back_data);
            break;
        case XKR_NO_ROLE:
            result = context.getString(R.string.xkr_no_role);
            break;
        case XKR_DATAIN_SIZE:
	        result = context.getString(R.string.xkr_datain_size);
	        break;
        case XKR_OUTBUF_SIZE:
	    	result = context.getString(R.string.xkr_outbuf_size);
	    	break;
        case XKR_UNKNOWN:
        	// %08x prints an int as its 32-bit two's complement pattern. -100 is therefore
        	// 0xFFFFFF9C and appears as ffffff9c, with no minus sign and always eight digits.
        	result = context.getString(R.string.xkr_default_error) + String.format("%08x", errorCode) + "]";
        	break;
        case XKR_INVALID_PARA:
            result = context.getString(R.string.xkr_invaild_para);
            break;
        case XKR_RESET_FAILED:
            result = context.getString(R.string.xkr_reset_failed);
            break;
        // Positive codes 1 to 9 each map to the resource with the same number, xkr_pwd1 to
        // xkr_pwd9. A positive code of 10 or more has no label and falls to the default branch, so
        // 10 reads as the generic text, then 0000000a, then the bracket.
        case XKR_PWD_1:
            result = context.getString(R.string.xkr_pwd1);
            break;    
        case XKR_PWD_2:
        	result = context.getString(R.string.xkr_pwd2);
        	break;    
        case XKR_PWD_3:
            result = context.getString(R.string.xkr_pwd3);
            break;
        case XKR_PWD_4:
            result = context.getString(R.string.xkr_pwd4);
            break;
        case XKR_PWD_5:
            result = context.getString(R.string.xkr_pwd5);
            break;
        case XKR_PWD_6:
            result = context.getString(R.string.xkr_pwd6);
            break;
        case XKR_PWD_7:
            result = context.getString(R.string.xkr_pwd7);
            break;
        case XKR_PWD_8:
            result = context.getString(R.string.xkr_pwd8);
            break;
        case XKR_PWD_9:
            result = context.getString(R.string.xkr_pwd9);
            break;                                                                                                   
        case XKR_PASSWORD:
            result = context.getString(R.string.xkr_password);
            break;
        case XKR_EEPROM_WRITE:
            result = context.getString(R.string.xkr_eeprom_write);
            break;
        case XKR_PARAMETER:
            result = context.getString(R.string.xkr_parameter);
            break;
        case XKR_CMD_NOTMATCH_LINE:
            result = context.getString(R.string.xkr_cmd_notmatch_line);
            break;
        case XKR_CMD_NOTMATCH_FAT:
            result = context.getString(R.string.xkr_cmd_notmatch_fat);
            break;
        case XKR_NO_POWER:
            result = context.getString(R.string.xkr_no_power);
            break;
        case XKR_KEY_LOCKED:
            result = context.getString(R.string.xkr_key_locked);
            break;
        case XKR_DATA_PARAMETER:
	    	result = context.getString(R.string.xkr_data_parameter);
	    	break;
        case XKR_APP_LOCKED:
            result = context.getString(R.string.xkr_app_locked);
            break;
        case XKR_FILE_NOT_EXIST:
            result = context.getString(R.string.xkr_file_not_exist);
            break;
        case XKR_NO_FILE_SPACE:
            result = context.getString(R.string.xkr_no_file_space);
            break;
        case XKR_NOT_GET_RANDOM:
            result = context.getString(R.string.xkr_not_get_random);
            break;
        case XKR_FILE_EXIST:
            result = context.getString(R.string.xkr_file_exist);
            break;
        case XKR_FILE_CONTENT:
            result = context.getString(R.string.xkr_file_content);
            break;
        case XKR_WRONG_STATE:
            result = context.getString(R.string.xkr_wrong_state);
            break;
        case XKR_CARD_LOCKED:
            result = context.getString(R.string.xkr_card_locked);
            break;
        case XKR_WRONG_LE:
            result = context.getString(R.string.xkr_wrong_le);
            break;
        case XKR_NO_THIS_CMD:
            result = context.getString(R.string.xkr_no_this_cmd);
            break;
        case XKR_INVALID_DATA:
            // Resource ids are referenced exactly as they stand in R.string. Because R fields are
            // checked at compile time, renaming one in the resources without changing it here
            // breaks the build instead of failing at run time.
            result = context.getString(R.string.xkr_incalid_data);
            break;
        case XKR_WRONG_MAC:
            result = context.getString(R.string.xkr_wrong_mac);
            break;
        case XKR_KEYFILE_NOT_EXIST:
            result = context.getString(R.string.xkr_keyfile_not_exist);
            break;
        case XKR_KEY_NOT_EXIST:
            result = context.getString(R.string.xkr_key_not_exist);
            break;
        case XKR_WRONG_KEY_TYPE:
         result = context.getString(R.string.xkr_wrong_key_type);
         break;
        case XKR_BAD_PUBKEY:
            result = context.getString(R.string.xkr_bad_pubkey);
            break;
        case XKR_HASH_FAILED:
            result = context.getString(R.string.xkr_hash_failed);
            break;
        case XKR_RSAPUBLIC_FAILED:
            result = context.getString(R.string.xkr_rsapublic_failed);
            break;
        case XKR_BAD_PRIKEY:
            result = context.getString(R.string.xkr_bad_prikey);
            break;
        case XKR_SIGN_CONFIRM:
        	 result =context.getString(R.string.xkr_sign_confirm);
        	break;
        case XKR_SIGN_CANCEL:
        	 result=context.getString(R.string.xkr_sign_cancel);
        	break;
        case XKR_CONDITION:
       	    result =context.getString(R.string.xkr_condition);
       	   break;
        case XKR_DECRYPT_FAIL:
      	    result =context.getString(R.string.xkr_decrypt_fail);
      	   break;
        case XKR_NOT_FIND_DATA:
      	  result =context.getString(R.string.xkr_not_find_data);
      	  break;
        case XKR_DGI_NOT_SUPPORT:
      	  result =context.getString(R.string.xkr_dgi_not_support);
      	  break;
        case XKR_DATA_NOCORRENT:
      	 result =context.getString(R.string.xkr_data_nocorrnt);
      	  break;
        case XKR_EXAUTH_FAIL:
	      	 result =context.getString(R.string.xkr_exauth_fail);
	      	  break;
        case XKR_RSA_NOT_FIND:
	      	 result =context.getString(R.string.xkr_rsa_not_find);
	      	  break;
        case XKR_TLOCK_FAILD:
	      	 result =context.getString(R.string.xkr_tlock_failed);
	      	  break;
        case XKR_TLOCK_TIMEOUT:
	      	 result =context.getString(R.string.xkr_tlock_timeout);
	      	  break;
        case XKR_BAD_CERT:
	      	 result =context.getString(R.string.xkr_bad_cert);
	      	  break;
        case XKR_SIGN_VERIFY:
	      	 result =context.getString(R.string.xkr_sign_verify);
	      	  break;
        case XKR_GETMOUNTPATH_FAILD:
	      	 // -51 is the highest-numbered failure with its own message; -52 and below, down to
	      	 // the next defined constant, fall to the default branch.
	      	 result =context.getString(R.string.xkr_germountpath_faild);
	      	  break;
        case XKR_MALLOC_FALID:
	      	 result =context.getString(R.string.xkr_malloc_failed);
	      	  break;

	    case XKR_NO_KEY:
			  result =context.getString(R.string.xkr_no_key);
			break;

	    case XKR_NOT_SUPPORT:
		     result =context.getString(R.string.xkr_not_support);
		    break;

        default:
            // The prefix comes from the resource and the closing bracket is appended here, so the
            // resource text is what supplies any opening bracket. For example, a positive code of
            // 255 becomes the prefix, then 000000ff, then the bracket.
            result = context.getString(R.string.xkr_default_error) + String.format("%08x", errorCode) + "]";
            break;
        }
        // Each branch assigns result before it breaks, so the empty string it starts with is never
        // what gets returned.
        return result;
    }
}
