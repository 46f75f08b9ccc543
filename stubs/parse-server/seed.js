// Stands in for the app's server: the schema (every class and column the Android client queries or
// writes; on PostgreSQL a where on a missing column fails) and the seed rows it relies on (lookup
// rows under the objectIds named in subclassesenums/*.java and entities/UserStatus.java,
// VariablesAndroid, the test and team users and a team welcome message). Idempotent: only what is
// missing is created, existing rows are left as they are.
const zlib = require('zlib');

const P = (targetClass) => ({ type: 'Pointer', targetClass });
const S = { type: 'String' };
const N = { type: 'Number' };
const B = { type: 'Boolean' };
const D = { type: 'Date' };
const F = { type: 'File' };

const SCHEMA = {
	_User: {
		userNameLower: S, firstName: S, lastName: S, phoneNumber: S, phoneNumberPrefix: S,
		phoneNumberSearch: S, birthDate: D, statusRef: P('UserStatus'), profilePic: F,
		newsFeedSeenDate: D, phoneNumberVerificationCode: S,
	},
	Message: {
		thumbnailOriginalPhoto: F, originalPhoto: F, mask1Photo: F, mask2Photo: F,
		Mask1Trigger: P('MaskTrigger'), Mask2Trigger: P('MaskTrigger'), senderUserRef: P('_User'),
		postToFollowers: B, statusRef: P('MessageStatus'), typeRef: P('MessageType'),
		receiversNames: S, receiversNamesLower: S, orientationType: N, isDeletedBySender: B,
		likesCount: N,
	},
	MessageUsers: {
		senderUserRef: P('_User'), receiverUser: P('_User'), message: P('Message'),
		mask1TriggerStatus: P('MaskTriggerStatus'), mask2TriggerStatus: P('MaskTriggerStatus'),
		messageOpenedDate: D, isDeleted: B, receiverLikeMessage: B,
	},
	MaskTrigger: {
		triggerType: P('MaskTriggerType'), timeOutInSeconds: N, numberOfLikes: N, isPeekview: B,
		peekviewTimeOut: N, formatedMaskColor: S,
	},
	Comments: { message: P('Message'), sender: P('_User'), text: S },
	Likes: { messageUser: P('MessageUsers'), user: P('_User') },
	Friendship: {
		userRelatingRef: P('_User'), userRelatedRef: P('_User'), statusRef: P('FriendshipStatus'),
		beforeSaveStatusRef: P('FriendshipStatus'), blockingUserObjectId: S,
		UnfriendingUserObjectId: S,
	},
	InboxInfo: {
		senderUser: P('_User'), receiverUser: P('_User'), lastMessageSentDate: D,
		countNewMessages: N, countReadyMessages: N, status: N,
	},
	MsgWaitingForReveal: {
		maskRevealingTimestamp: N, targetNumOfLikes: N, shouldNotSendPush: B,
		maskTrigger: P('MaskTrigger'), messageID: S, messageUser: P('MessageUsers'),
		receiverUser: P('_User'), senderUser: P('_User'),
	},
	NewsFeed: {
		receiverRef: P('_User'), senderRef: P('_User'), type: N, messageRef: P('Message'),
		messageUserRef: P('MessageUsers'), commentText: S, clicked: B,
	},
	PushPrefs: {
		userRef: P('_User'), autoApproveFriends: B, getComments: B, getFriendReqs: B, getLikes: B,
		getMessages: B, getSound: B,
	},
	VariablesAndroid: { variablesType: N, value: N, strValue: S },
	CyvarenTeamMessages: { cyvarenTeamUserRef: P('_User'), messageRef: P('Message') },
	UserStatus: { name: S },
	FriendshipStatus: { name: S },
	MaskTriggerType: { name: S },
	MaskTriggerStatus: { name: S },
	MessageStatus: { name: S },
	MessageType: { name: S },
};

// objectId -> name, as the client's enums name them.
const LOOKUPS = {
	UserStatus: {
		gGF8iJbUXX: 'MissingPhoneVerification', IMFZ8UU37R: 'Blocked', dFTDCaOZnP: 'Active',
	},
	FriendshipStatus: {
		tNaO9MyHXb: 'WaitingForApproval', '5qt5e8AF1K': 'Rejected', '86tu6DwA0B': 'Blocked',
		JERkpVsOlc: 'Accepted', hFODNOdPJf: 'unfriended',
	},
	MaskTriggerType: {
		ZXeUxzdxMQ: 'timeOutInSec', '6TmiTbRjPq': 'specificDateTime', dNAdnpeWNW: 'numberOfLikes',
	},
	MaskTriggerStatus: {
		D8g2LB4dw1: 'revealedAndOpen', W0H2FotE2s: 'notRevealed', NXG3M1E7Gj: 'revealedAndClose',
		E1tUbwyLY3: 'revealedWithPeekview',
	},
	MessageStatus: { lwVuiTZkMk: 'deleted', hnPENIlNUf: 'unread', t3GoHVEaCm: 'read' },
	MessageType: {
		QNSHs07TN0: 'photoOnly', '4OnE8yG5qu': 'textOnly', yzzJQpXAhk: 'maskedText',
		GCvtAPnKjl: 'maskedPhoto',
	},
};

// Seeded users (fixed objectIds). The test user sends the "send to self" messages
// (VariablesAndroid type 11); the team user sends the welcome message copied at sign-up.
const USERS = [
	{ objectId: 'TestUser01', username: 'testuser', password: 'testpass1', email: 'testuser@example.com', firstName: 'Test' },
	{ objectId: 'TeamUser01', username: 'team', password: 'teampass1', email: 'team@example.com', firstName: 'Team' },
];

// variablesType -> fields (parseService.getVariablesForRefresh).
const VARIABLES = {
	1: { value: 5 }, // comments poll, seconds
	2: { value: 5 }, // likes poll, seconds
	3: { value: 0 }, // maintenance: only 1 means maintenance
	4: { strValue: '1.0' }, // lowest supported versionName (the manifest's is 1.0)
	9: { strValue: 'https://example.com/app' }, // download link in the SMS invite text
	11: { strValue: 'TestUser01' }, // the test user's objectId
};

const TEAM_MESSAGE_ID = 'TeamMsg001';
const TEAM_TRIGGER_ID = 'TeamTrig01';

// A width x height PNG, RGBA, filled by pixel(x, y) -> [r, g, b, a].
function png(width, height, pixel) {
	const crcTable = [];
	for (let n = 0; n < 256; n++) {
		let c = n;
		for (let k = 0; k < 8; k++) {
			c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
		}
		crcTable[n] = c >>> 0;
	}
	const crc = (buf) => {
		let c = 0xffffffff;
		for (const b of buf) {
			c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8);
		}
		return (c ^ 0xffffffff) >>> 0;
	};
	const chunk = (type, data) => {
		const len = Buffer.alloc(4);
		len.writeUInt32BE(data.length);
		const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
		const sum = Buffer.alloc(4);
		sum.writeUInt32BE(crc(body));
		return Buffer.concat([len, body, sum]);
	};
	const header = Buffer.alloc(13);
	header.writeUInt32BE(width, 0);
	header.writeUInt32BE(height, 4);
	header[8] = 8; // bit depth
	header[9] = 6; // RGBA
	const raw = Buffer.alloc(height * (width * 4 + 1));
	for (let y = 0; y < height; y++) {
		const row = y * (width * 4 + 1);
		for (let x = 0; x < width; x++) {
			Buffer.from(pixel(x, y)).copy(raw, row + 1 + x * 4);
		}
	}
	return Buffer.concat([
		Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
		chunk('IHDR', header),
		chunk('IDAT', zlib.deflateSync(raw)),
		chunk('IEND', Buffer.alloc(0)),
	]);
}

async function ensureSchema(Parse) {
	const existing = {};
	for (const s of await Parse.Schema.all()) {
		existing[s.className] = s.fields;
	}
	for (const className of Object.keys(SCHEMA)) {
		const schema = new Parse.Schema(className);
		const have = existing[className];
		let missing = 0;
		for (const [field, def] of Object.entries(SCHEMA[className])) {
			if (have && have[field]) {
				continue;
			}
			missing++;
			if (def.type === 'Pointer') {
				schema.addPointer(field, def.targetClass);
			} else {
				schema.addField(field, def.type);
			}
		}
		if (!have) {
			await schema.save();
		} else if (missing > 0) {
			await schema.update();
		}
	}
}

// Creates the object with the given fixed objectId when there is none yet.
async function ensureObject(Parse, className, objectId, fields) {
	const found = await new Parse.Query(className).equalTo('objectId', objectId).first({ useMasterKey: true });
	if (found) {
		return found;
	}
	const object = new Parse.Object(className);
	object.id = objectId;
	object.set(fields);
	// Only this save sends its objectId; on other new objects the SDK would send an empty one.
	Parse.allowCustomObjectId = true;
	try {
		await object.save(null, { useMasterKey: true });
	} finally {
		Parse.allowCustomObjectId = false;
	}
	return object;
}

// Uploads through the REST API (in-process requests have no files route).
async function uploadFile(Parse, serverURL, config, name, bytes, contentType) {
	const res = await fetch(serverURL + '/files/' + name, {
		method: 'POST',
		headers: {
			'X-Parse-Application-Id': config.appId,
			'X-Parse-Master-Key': config.masterKey,
			'Content-Type': contentType,
		},
		body: bytes,
	});
	if (!res.ok) {
		throw new Error('file upload failed: ' + res.status + ' ' + (await res.text()));
	}
	const json = await res.json();
	return Parse.File.fromJSON({ __type: 'File', name: json.name, url: json.url });
}

async function run(serverURL, config) {
	const Parse = global.Parse; // the SDK instance parse-server set up (master key, serverURL)
	await ensureSchema(Parse);
	for (const className of Object.keys(LOOKUPS)) {
		for (const [objectId, name] of Object.entries(LOOKUPS[className])) {
			await ensureObject(Parse, className, objectId, { name });
		}
	}
	const users = {};
	for (const u of USERS) {
		users[u.username] = await ensureObject(Parse, '_User', u.objectId, {
			username: u.username,
			password: u.password,
			email: u.email,
			userNameLower: u.username.toLowerCase(),
			firstName: u.firstName,
			lastName: '',
			phoneNumber: '',
			phoneNumberPrefix: '',
			phoneNumberSearch: '',
			statusRef: Parse.Object.fromJSON({ __type: 'Pointer', className: 'UserStatus', objectId: 'dFTDCaOZnP' }),
		});
	}
	for (const [type, fields] of Object.entries(VARIABLES)) {
		const found = await new Parse.Query('VariablesAndroid').equalTo('variablesType', Number(type)).first({ useMasterKey: true });
		if (!found) {
			const row = new Parse.Object('VariablesAndroid');
			row.set(Object.assign({ variablesType: Number(type) }, fields));
			await row.save(null, { useMasterKey: true });
		}
	}
	const team = users.team;
	// (first, not count: a count without a where is only PostgreSQL's estimate)
	if (!(await new Parse.Query('CyvarenTeamMessages').first({ useMasterKey: true }))) {
		const pointer = (className, objectId) => Parse.Object.fromJSON({ __type: 'Pointer', className, objectId });
		const blue = () => [40, 90, 200, 255];
		// Mask: an opaque orange block over the middle of the photo, transparent elsewhere.
		const mask = (x, y) => (x > 100 && x < 440 && y > 200 && y < 520 ? [255, 140, 0, 255] : [0, 0, 0, 0]);
		const original = await uploadFile(Parse, serverURL, config, 'welcome.png', png(540, 720, blue), 'image/png');
		const thumbnail = await uploadFile(Parse, serverURL, config, 'welcome_thumb.png', png(150, 200, blue), 'image/png');
		const mask1 = await uploadFile(Parse, serverURL, config, 'welcome_mask.png', png(540, 720, mask), 'image/png');
		const trigger = await ensureObject(Parse, 'MaskTrigger', TEAM_TRIGGER_ID, {
			triggerType: pointer('MaskTriggerType', 'ZXeUxzdxMQ'), // timeOutInSec
			timeOutInSeconds: 10,
			formatedMaskColor: '#FF8C00',
		});
		const message = await ensureObject(Parse, 'Message', TEAM_MESSAGE_ID, {
			Mask1Trigger: trigger,
			mask1Photo: mask1,
			originalPhoto: original,
			thumbnailOriginalPhoto: thumbnail,
			receiversNames: 'You',
			receiversNamesLower: 'you',
			senderUserRef: team,
			statusRef: pointer('MessageStatus', 'hnPENIlNUf'), // unread
			typeRef: pointer('MessageType', 'GCvtAPnKjl'), // maskedPhoto
			orientationType: 0,
			postToFollowers: false,
		});
		const row = new Parse.Object('CyvarenTeamMessages');
		row.set({ cyvarenTeamUserRef: team, messageRef: message });
		await row.save(null, { useMasterKey: true });
	}
}

module.exports = { run };
