package com.ralrevio.common.datatypes;

/**
 * The user's details that calorie estimates need.
 */
public interface IUserInfo {

    double getAgeYears();

    Distance getHeight();

    double getHrMax();

    CalorieHelper.Lifestyle getLifestyle();

    Weight getWeight();

    boolean isMale();
}
