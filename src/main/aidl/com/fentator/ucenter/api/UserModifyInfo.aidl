package com.fentator.ucenter.api;

parcelable UserModifyInfo;
