/*
 * Holds a user's nickname, gender, district, occupation and portrait, read through getters only.
 * The values come either as five separate arguments or from the server's extra text, where each
 * line is one field.
 */
package com.calvanix.koala.iexam.model;

/**
 * 用户信息
 */
public class UserInfo {
    /** 昵称 */
    private String nickname;
    /** 性别 */
    private String gender;
    /** 地区 */
    private String district;
    /** 职业 */
    private String occupation;
    /** 头像 */
    private String portrait;

    public UserInfo(String nickname, String gender, String district, String occupation, String portrait) {
        this.nickname = nickname;
        this.gender = gender;
        this.district = district;
        this.occupation = occupation;
        this.portrait = portrait;
    }

    /** 从服务器返回的附加数据中读取：每行一个字段，"null"表示无 */
    public UserInfo(String extra) {
        // The -1 limit keeps trailing empty lines, so "Tom\n\n" gives three fields (Tom, empty,
        // empty) rather than one; a null extra throws NullPointerException here.
        String[] fields = extra.split("\\n", -1);
        String[] values = new String[5];
        // At most five fields are read: with fewer lines the rest stay null, and lines past the
        // fifth are ignored. Example: "Tom\nnull\nGZ" gives nickname Tom, gender null, district
        // GZ, and null occupation and portrait.
        for (int i = 0; i < values.length && i < fields.length; i++) {
            // Only the exact text "null" becomes null; an empty line stays an empty string.
            values[i] = "null".equals(fields[i]) ? null : fields[i];
        }
        this.nickname = values[0];
        this.gender = values[1];
        this.district = values[2];
        this.occupation = values[3];
        this.portrait = values[4];
    }

    public String getNickname() {
        return nickname;
    }

    public String getGender() {
        return gender;
    }

    public String getDistrict() {
        return district;
    }

    public String getOccupation() {
        return occupation;
    }

    public String getPortrait() {
        return portrait;
    }
}
