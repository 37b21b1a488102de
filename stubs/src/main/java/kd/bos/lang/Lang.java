// Stand-in for the platform enum kd.bos.lang.Lang: the languages a user may work in.
package kd.bos.lang;

public enum Lang {
    zh_CN,
    en_US
}
