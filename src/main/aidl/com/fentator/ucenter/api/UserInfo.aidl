package com.fentator.ucenter.api;

parcelable UserInfo;
