package com.calvanix.koala.core.service;

import com.calvanix.koala.core.model.ActionLog;
import com.calvanix.koala.core.model.DiskCacheInfo;
import com.calvanix.koala.core.model.QuestionBankUpdateStat;
import com.calvanix.koala.iexam.model.UserInfo;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 云考拉核心服务
 */
public interface KoalaService {

	/**
	 * 用户注册
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @param realname
	 *            真实姓名
	 * @param telephone
	 *            电话号
	 * @param email
	 *            邮箱地址
	 * @throws Exception
	 *             发生异常
	 */
	public void register(String username, String password, String realname, String telephone, String email) throws Exception;

	/**
	 * 用户登录
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @return 用户信息
	 * @throws Exception
	 *             发生异常
	 */
	public UserInfo login(String username, String password) throws Exception;

	/**
	 * 用户以第三方账户登录
	 * 
	 * @param authCenterId
	 *            认证中心编号
	 * @param authKey
	 *            认证中心关键字
	 * @param userName
	 *            用户昵称
	 * @param userSex
	 *            用户性别
	 * @param userArea
	 *            用户地区
	 * @param userCareer
	 *            用户职业
	 * @param userPortrait
	 *            用户头像URL
	 * @return 用户信息
	 * @throws Exception
	 *             发生异常
	 */
	public UserInfo logonAs(int authCenterId, String authKey, String userName, String userSex, String userArea, String userCareer, String userPortrait)
			throws Exception;

	/**
	 * 修改当前登录用户的密码
	 * 
	 * @param oldpwd
	 *            原始密码
	 * @param newpwd
	 *            新密码
	 * @throws Exception
	 *             发生异常
	 */
	void changePassword(String oldpwd, String newpwd) throws Exception;

	/**
	 * 用户登出
	 * 
	 * @throws Exception
	 *             发生异常
	 */
	void logout() throws Exception;

	/**
	 * 列示试库列表
	 * 
	 * @return 试库名称列表，获取失败时返回null
	 */
	List<String> listQuestionBankNames();

	/**
	 * 更新试库
	 * 
	 * @param bankName
	 *            试库名称
	 * @param stat
	 *            试库更新统计
	 * @return <br>
	 *         0: 成功 <br>
	 *         1: 获取试库列表失败 <br>
	 *         2: 试库不存在 <br>
	 *         3: 试库下载失败
	 */
	int updateQuestionBank(String bankName, QuestionBankUpdateStat stat);

	/**
	 * 保存用户操作记录
	 * 
	 * @param date
	 *            操作时间
	 * @param action
	 *            操作动作名称
	 * @param params
	 *            操作参数
	 * @return 记录编号
	 */
	public long saveActionLog(Date date, String action, String params);

	/**
	 * 查询用户操作记录
	 * 
	 * @param maxCount
	 *            获取的最大记录数
	 * @return 用户操作记录列表
	 */
	List<ActionLog> queryActionLogsToUpload(int maxCount);

	/**
	 * 把用户操作记录上传到云端
	 * 
	 * @param id
	 *            记录编号
	 * @param date
	 *            操作时间
	 * @param action
	 *            操作动作名称
	 * @param params
	 *            操作参数
	 * @throws Exception
	 *             发生异常
	 */
	void uploadActionLog(long id, Date date, String action, String params) throws Exception;

	/**
	 * 请求重置密码
	 * 
	 * @param username
	 *            用户名
	 * @return 验证码
	 * @throws Exception
	 *             发生异常
	 */
	String requestResetPwd(String username) throws Exception;

	/**
	 * 重置密码
	 * 
	 * @param username
	 *            用户名
	 * @param verifyCode
	 *            验证码
	 * @param newPassword
	 *            新密码
	 * @throws Exception
	 *             发生异常
	 */
	void resetPwd(String username, String verifyCode, String newPassword) throws Exception;

	/**
	 * 上传文件
	 * 
	 * @param file
	 *            要上传的文件
	 * @param param
	 *            文件参数
	 * @return 文件在云端的URL
	 * @throws Exception
	 *             发生异常
	 */
	String uploadFile(File file, String param) throws Exception;

	/**
	 * 修改用户信息
	 * 
	 * @param updateField
	 *            修改字段名称
	 * @param newValue
	 *            修改字段的新值
	 * @throws Exception
	 *             发生异常
	 */
	void updateInfo(String updateField, String newValue) throws Exception;

	/**
	 * 提交反馈信息
	 * 
	 * @param feedback
	 *            反馈信息
	 * @throws Exception
	 *             发生异常
	 */
	void submitFeedback(String feedback) throws Exception;

	/**
	 * 保存磁盘缓存信息
	 * 
	 * @param remoteUrl
	 *            远程存储路径
	 * @param localPath
	 *            本地存储路径
	 * @param identifier
	 *            缓存标识
	 * @param fileType
	 *            文件类别
	 * @param fileSize
	 *            文件大小
	 * @throws Exception
	 *             发生异常
	 */
	void saveDiskCacheInfo(String remoteUrl, String localPath, String identifier, String fileType, long fileSize) throws Exception;

	/**
	 * 查找磁盘缓存信息
	 * 
	 * @param identifier
	 *            缓存标识
	 * @return 缓存信息对象
	 * @throws Exception
	 *             发生异常
	 */
	DiskCacheInfo findDiskCacheInfo(String identifier) throws Exception;

	/**
	 * 删除磁盘缓存信息
	 * 
	 * @param identifier
	 *            缓存标识
	 * @throws Exception
	 *             发生异常
	 */
	void removeDiskCacheInfo(String identifier) throws Exception;
}
