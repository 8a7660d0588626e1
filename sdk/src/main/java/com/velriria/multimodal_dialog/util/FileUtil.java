/*
 * File-system checks plus a lookup that turns SDK error codes into readable Chinese messages.
 * createDir and isExist only wrap java.io.File and log their outcome. getMsgWithErrorCode is a
 * pure switch whose result depends on the code and, for one code, on params. The private
 * capitalize upper-cases the first letter of each whitespace-separated word.
 */
package com.velriria.multimodal_dialog.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class FileUtil {
    private static final String TAG = "DemoUtils";
    public static String ip = "";

    /**
     * Returns 1 if the path already exists, 0 once mkdirs has created it along with any missing
     * parents, and -1 if mkdirs failed.
     */
    public static int createDir(String dirPath) {
        File dirFd = new File(dirPath);
        // exists() is also true for a regular file, so a file at dirPath yields 1 and no directory
        // is made.
        if (dirFd.exists()) {
            Log.w(TAG, "The directory [ " + dirPath + " ] has already exists");
            return 1;
        }
        // Only the log text sees the added separator; dirFd was built from the path as passed.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        if (dirFd.mkdirs()) {
            Log.d(TAG, "create directory [ " + dirPath + " ] success");
            return 0;
        }
        Log.e(TAG, "create directory [ " + dirPath + " ] failed");
        return -1;
    }


    /**
     * The result is "错误码:<code>" plus one fixed description. Example: (240005, "init") gives the
     * hint about invalid initialization parameters, while 240005 with any other params, or null,
     * gives the generic invalid-parameter text; "init".equals keeps a null params from throwing.
     */
    public static String getMsgWithErrorCode(final int errorCode, String params) {
        String msg = "错误码:" + errorCode;
        switch (errorCode) {
            case 240040: {
                msg += " 错误信息: 本地引擎初始化失败，可能是资源文件(如kws.bin)损坏.";
                break;
            }
            case 240005: {
                if ("init".equals(params)) {
                    msg += " 错误信息: 请检查appkey、akId、akSecret等初始化参数是否无效或空.";
                } else {
                    msg += " 错误信息: 传入参数无效, 请检查参数正确性.";
                }
                break;
            }
            case 240070: {
                msg += " 错误信息: 鉴权失败, 请查看日志确定具体问题, 特别是关注日志 E/iDST::ErrMgr: errcode=.";
                break;
            }
            case 240011: {
                msg += " 错误信息: SDK未成功初始化.";
                break;
            }
            case 240052: {
                msg += " 错误信息: 2s未传入音频数据，请检查录音相关代码、权限或录音模块是否被其他应用占用.";
                break;
            }
            case 240063: {
                msg += " 错误信息: SSL错误，可能为SSL建连失败。比如token无效或者过期，或SSL证书校验失败(可升级到最新版)等等，具体查日志确认.";
                break;
            }
            case 240068: {
                msg += " 错误信息: 403 Forbidden, token无效或者过期.";
                break;
            }
            case 41010105: {
                msg += " 错误信息: 长时间未收到人声，触发静音超时.";
                break;
            }
            case 140001: {
                msg += " 错误信息: 引擎未创建, 请检查是否成功初始化, 详情可查看运行日志.";
                break;
            }
            case 140008: {
                msg += " 错误信息: 鉴权失败, 请关注日志中详细失败原因.";
                break;
            }
            case 140011: {
                msg += " 错误信息: 当前方法调用不符合当前状态, 比如在未初始化情况下调用pause接口.";
                break;
            }
            case 140013: {
                msg += " 错误信息: 当前方法调用不符合当前状态, 比如在未初始化情况下调用pause/release等接口.";
                break;
            }
            case 140901: {
                msg += " 错误信息: tts引擎初始化失败, 请检查使用的SDK是否支持离线语音合成功能.";
                break;
            }
            case 140903: {
                msg += " 错误信息: tts引擎任务创建失败, 请检查资源路径和资源文件是否正确.";
                break;
            }
            case 140910: {
                msg += " 错误信息: 发音人资源路径无效, 请检查发音人资源文件路径是否正确.";
                break;
            }
            case 140900: {
                msg += " 错误信息: tts引擎初始化失败, 请检查资源路径和资源文件是否正确.";
                break;
            }
            case 140908: {
                msg += " 错误信息: 发音人资源无法获得正确采样率, 请检查发音人资源是否正确.";
                break;
            }
            case 144002: {
                msg += " 错误信息: 若发生于语音合成, 可能为传入文本超过16KB. 可升级到最新版本, 具体查看日志确认.";
                break;
            }
            case 144003: {
                msg += " 错误信息: token过期或无效, 请检查token是否有效.";
                break;
            }
            case 144004: {
                msg += " 错误信息: 语音合成超时, 具体查看日志确认.";
                break;
            }
            case 144006: {
                msg += " 错误信息: 云端返回未分类错误, 请看详细的错误信息.";
                break;
            }
            case 144103: {
                msg += " 错误信息: 设置参数无效, 请参考接口文档检查参数是否正确, 也可通过task_id咨询客服.";
                break;
            }
            case 170807: {
                msg += " 错误信息: SecurityToken过期或无效, 请检查SecurityToken是否有效.";
                break;
            }
            case 170806: {
                msg += " 错误信息: 请设置SecurityToken.";
                break;
            }
            case 170008: {
                msg += " 错误信息: 鉴权成功, 但是存储鉴权信息的文件路径不存在或无权限.";
                break;
            }
            case 999999: {
                msg += " 错误信息: 库加载失败, 可能是库不支持当前activity, 或库加载时崩溃, 可详细查看日志判断.";
                break;
            }
            // Unlisted codes get a generic hint that, unlike the others, has no "错误信息:" label.
            default: {
                msg += " 未知错误信息, 请查看官网错误码和运行日志确认问题.";
            }
        }
        return msg;
    }

    /**
     * Returns false and logs an error when nothing exists at filePath, whether a file or a
     * directory is expected.
     */
    public static boolean isExist(String filePath) {
        boolean res = true;
        File mFile = new File(filePath);
        if (!mFile.exists()) {
            res = false;
            Log.e(TAG, "打不开：" + filePath);
        }

        return res;
    }

    /**
     * Returns null or empty input unchanged. Example: "3d model" gives "3D Model", because the
     * digit is not a letter and leaves the pending capital for the next letter.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }
}
